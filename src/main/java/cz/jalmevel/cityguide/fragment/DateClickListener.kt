/*
 * Adds one date of the detail's item to the calendar: each click builds a calendar intent from the
 * fragment's current item and this date, then starts it from the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DateClickListener(
    private val date: MpDates,
    private val model: MyDynamicWidgetListModel,
    private val fragment: MpItemDetailFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Throws if the fragment has no item; nothing is started when no intent is returned.
        CityguideDateUtils.addToCalIntent(fragment.item!!, date)?.let {
            fragment.startActivity(it)
        }
    }
}
