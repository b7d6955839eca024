package cz.jalmevel.cityguide.widget

/**
 * The list's loading row. It is the et_kutils widget; the dialogs name it from this package.
 */
typealias ProgressWidget = cz.jalmevel.et_kutils.widgetBase.widgets.ProgressWidget
