/*
 * Declares one callback that receives a date range; either end may be null.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import java.util.Date

/**
 * Hears the range of a DateFromToWidget whenever it is bound or picked.
 */
interface IDateFromToWidgetDelegate {
    fun dateSet(dateFrom: Date?, dateTo: Date?)
}
