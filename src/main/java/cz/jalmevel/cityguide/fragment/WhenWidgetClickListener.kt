/*
 * Opens a date picker for one editor date field. On each click it seeds the shared calendar from a
 * date string saved under key, when one parses. It then shows a DatePickerDialog at that date, and
 * WhenDateSetListener receives the result.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.view.View
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toDate
import java.util.Calendar

internal class WhenWidgetClickListener(
    val fragment: EditorItemFragment,
    val hint: String,
    val key: String,
    val cal: Calendar
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Parsed with the same FMT_DD_M_YYYY format that WhenDateSetListener writes; with nothing
        // saved, the calendar keeps its last date.
        fragment.savedInstanceState?.getString(key)?.toDate(FormatterUtils.FMT_DD_M_YYYY)
            ?.let {
                cal.time = it
            }
        DatePickerDialog(
            fragment.requireContext(),
            WhenDateSetListener(this),
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

}
