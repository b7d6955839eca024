/*
 * Turns a click into an intent built by CityguideDateUtils.addToCalIntent from the shown item and
 * date, and starts it from the detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class AddToCalendarClickListener(
        private val date: Date,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // With a null item the click returns at once, and a null intent from addToCalIntent skips
        // the start, so startActivity only ever gets a built intent.
        CityguideDateUtils.addToCalIntent(item ?: return, date)?.let {
            fragment.startActivity(it)
        }
    }
}
