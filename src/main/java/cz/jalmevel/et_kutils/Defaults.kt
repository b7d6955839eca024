/*
 * Shared, mutable look defaults for widgets.
 */
package cz.jalmevel.et_kutils

/**
 * Look of a widget that sets nothing of its own: colour resources and paddings in px.
 */
object Defaults {
    /**
     * Both colours hold resource ids, not colour values.
     */
    var backgroundColor: Int = R.color.transparent
    var textColor: Int = R.color.black
    var paddingLeft: Int = 0
    var paddingRight: Int = 0
    var paddingTop: Int = 0
    var paddingBottom: Int = 0
}
