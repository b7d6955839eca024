/*
 * Holds what IconManager needs to draw one icon, and compares by value, so icons with equal fields
 * are equal and hash alike.
 */
package cz.jalmevel.cityguide

import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.utils.IconManager
import cz.jalmevel.cityguide.utils.IconStateType

/**
 * An icon given by its url (e.g. "assets://filter" or "assets://bus?tint=ff0000&set=dark"),
 * drawn by [IconManager] with an optional tint and a state.
 *
 * Callers name the url `url`, `iconUrl`, `icon` or `drawable`, and the state `state` or
 * `iconStateType`; the first one given wins.
 */
class Icon(
    url: String? = null,
    tintColor: Int? = null,
    state: IconStateType = IconStateType.DEFAULT,
    iconUrl: String? = null,
    icon: String? = null,
    drawable: String? = null,
    iconStateType: IconStateType? = null
) {
    val url: String? = url ?: iconUrl ?: icon ?: drawable

    /**
     * Tint color in ARGB, null keeps the icon's own colors.
     */
    var tint: Int? = tintColor

    /**
     * A given iconStateType overrides state, which defaults to DEFAULT.
     */
    var state: IconStateType = iconStateType ?: state

    /**
     * Icon sets searched in order; null uses the sets of the config.
     */
    var setList: List<String>? = null

    /**
     * The resolved drawable; an icon without url gives the default icon.
     */
    val drawable: Drawable
        /**
         * The JvmName keeps this getter from clashing with getDrawable() on the JVM; both return
         * the same result.
         */
        @JvmName("drawableValue") get() = getDrawable()

    fun getDrawable(): Drawable = if (url == null) IconManager.defaultIcon else IconManager.icon16(this)

    override fun equals(other: Any?): Boolean =
        other is Icon && url == other.url && tint == other.tint && state == other.state && setList == other.setList

    /**
     * Hashes the same four fields that equals compares, so equal icons hash equally.
     */
    override fun hashCode(): Int = listOf(url, tint, state, setList).hashCode()
}
