/*
 * Maps icon states to name prefixes; the companion derives an item's state from a stored opened
 * flag and checks whether an icon URL's suffix query parameter equals newsItem.
 */
package cz.jalmevel.cityguide.utils

import android.net.UrlQuerySanitizer

/**
 * Different icon states
 * Usually icons are prefixed, to get the correct one.
 *
 */
enum class IconStateType {
    DEFAULT, ACTIVE, OPEN, CLOSE, UNFINISHED, FINISHED;

    fun getPrefix(): String = when (this) {
        DEFAULT -> ""
        OPEN -> "open"
        ACTIVE -> "active"
        CLOSE -> ""
        // UNFINISHED and FINISHED have no prefix, so calling this on them throws instead of
        // returning a string.
        UNFINISHED, FINISHED -> throw Exception("Unsupported IconStateType");
    }

    companion object {
        fun getStateForItem(itemGuid: Long?): IconStateType = when (CityguidePrefs.isItemOpened(itemGuid)) {
            true -> OPEN;
            false -> CLOSE;
        }

        fun openable2(iconUrl: String?): Boolean {
            if (iconUrl.isNullOrBlank()) {
                return false
            }

            return UrlQuerySanitizer()
                    .apply {
                        // Without this, the sanitizer would drop the unregistered suffix parameter
                        // and getValue would find nothing.
                        allowUnregisteredParamaters = true
                        parseUrl(iconUrl)
                    }
                    .getValue("suffix") == "newsItem"
        }
    }
}
