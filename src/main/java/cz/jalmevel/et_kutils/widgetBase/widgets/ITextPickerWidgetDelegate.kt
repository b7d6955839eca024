package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * Hears a TextPickerWidget: a tap on the picker, and a change of the chosen key.
 */
interface ITextPickerWidgetDelegate<T> {
    /** The picker was tapped while selected was chosen. */
    fun clickedPicker(selected: T)

    /** Another key was chosen. */
    fun changed(selected: T)
}
