/*
 * Applies the date chosen in the picker: writes year, month and day into the calendar shared with
 * WhenWidgetClickListener, then finds the editor widget whose id matches that listener's key and,
 * if it is an EditTextWidget, sets the formatted date and refreshes it.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.widget.DatePicker
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import java.util.Calendar

internal class WhenDateSetListener(private val outer: WhenWidgetClickListener): DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfmMonth: Int) {
        outer.cal.set(Calendar.YEAR, year)
        // DatePicker months are zero-based, the same as Calendar.MONTH.
        outer.cal.set(Calendar.MONTH, month)
        outer.cal.set(Calendar.DAY_OF_MONTH, dayOfmMonth)
        // With no matching widget or no adapter, only the calendar changes.
        val k = outer.fragment.w.adapter?.model?.firstOrNull { it.idString == outer.key }
        if (k is EditTextWidget) {
            k.setTextValue(outer.cal.time.toString(FormatterUtils.FMT_DD_M_YYYY))
        }
        if (k is EditTextWidget) {
            outer.fragment.w.adapter?.updateWidget(k)
        }
    }
}
