package cz.jalmevel.cityguide.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.UrlQuerySanitizer

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable

import java.net.URI
import java.util.Locale

import timber.log.Timber

class IconManager {

    companion object {

        val defaultIcon: Drawable by lazy {
            defaultIconInitializer()
        }

        fun icon16(icon: Icon): Drawable {
            val iconURI: URI
            try {
                // A URL that URI cannot parse falls back to the default icon.
                iconURI = URI.create(icon.url)
            } catch (e: IllegalArgumentException) {
                Timber.e("Invalid iconURI: ${icon.url}")
                return defaultIcon
            }

            // parse query params
            val params = UrlQuerySanitizer().apply {
                allowUnregisteredParamaters = true
            }
            params.parseUrl(icon.url)

            // icon name
            val stateSufix: String = if (icon.state.getPrefix().isNotBlank()) "_${icon.state.getPrefix()}" else ""
            val iconName = "${iconURI.authority}$stateSufix"


            // Only the "assets" scheme is resolved; every other scheme returns the default icon.
            when (iconURI.scheme) {

                // Icons from local assets.
                "assets" ->
                    return handleAssetsWithCache(
                        iconName = iconName,
                        tintColor = icon.tint,
                        params = params,
                        iconSetList = icon.setList?.map { s -> s.lowercase(Locale.ROOT) } ?: c.iconSetList.map { s -> s.lowercase(Locale.ROOT) }
                    )


                // Unknown schema.
                else -> {
                    Timber.e("Unsupported iconURI scheme: ${icon.url}")
                    return defaultIcon
                }
            }

        }


        /**
         * Resolve icon for different resources and apply global colorisation and tinting.
         *
         * @param iconName name of the icon from assets.
         * @param tintColor color in Android ARGB aRGB format, optional
         * @param params url params for tint and iconSet
         * @param iconSetList ordered list of icon sets to search
         */
        private fun handleAssetsWithCache(
            iconName: String,
            tintColor: Int? = null,
            params: UrlQuerySanitizer,
            iconSetList: List<String>
        ): Drawable {


            // Override global color.
            val colorParam = params.getValue("tint")
            val hexColor =
                if (colorParam != null) {
                    // Adds a leading "#" when missing, and for values longer than 7 characters
                    // moves the last two characters, the alpha, to follow the "#", e.g. "#ff000080"
                    // becomes "#80ff0000".
                    val hex = "#${if (colorParam.length > 7) "${colorParam.takeLast(2)}${colorParam.removePrefix("#").dropLast(2)}" else colorParam.removePrefix("#")}"
                    try {
                        // If parsing throws, the icon's own tint is used instead.
                        Color.parseColor(hex)
                    } catch (e: Exception) {
                        Timber.i(e)
                        null
                    } ?: tintColor
                } else {
                    tintColor
                }


            // Handle 'default' ID name.
            if (iconName == "default" || iconName == "1000") {
                return if (hexColor == null) {
                    defaultIcon
                } else {
                    appContext.getETDrawable(R.drawable.icon_default, hexColor) ?: defaultIcon
                }
            }

            // Get icon sets
            var iconSets = iconSetList
            // Optional override of global list of sets.
            params.getValue("set")?.let { set -> iconSets = iconSets.toMutableList().apply { add(0, set) } }

            // Loop thru sets and choose the right one.
            iconSets.forEach { iconSet ->

                val drawableName: String = when {
                    // The "custom" set uses the icon name unchanged as the drawable name.
                    iconSet == "custom" -> iconName
                    // Drawable names follow "icon_<name>_<set>", e.g. "bus" in set "dark" becomes
                    // "icon_bus_dark".
                    iconName.startsWith("icon_") -> "${iconName}_${iconSet}"
                    else -> "icon_${iconName}_${iconSet}"
                }

                // getIdentifier returns 0 when no drawable has that name.
                val drawableResID: Int = appContext.resources.getIdentifier(drawableName, "drawable", appContext.packageName)

                // Icon exists, colorize it and return it.
                if (drawableResID > 0) {
                    // The first set that has the drawable wins.
                    return appContext.getETDrawable(
                        resId = drawableResID,
                        tintColor = hexColor
                    ) ?: defaultIcon
                }

            }

            // Icon not found, use the default icon.
            val color = if (DevPrefs.isDevOrDebug()) Color.CYAN else hexColor

            return if (color != null) {
                appContext.getETDrawable(R.drawable.icon_default, color) ?: defaultIcon
            } else {
                defaultIcon
            }
        }

    }

}
