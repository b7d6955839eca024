package cz.jalmevel.cityguide.widget

/**
 * The app's image slot ([ImagePickWidget]) reports picks through the same delegate as the form
 * library's slot.
 */
typealias IImagePickerDelegate = cz.jalmevel.et_kutils.widgetBase.widgets.IImagePickerDelegate
