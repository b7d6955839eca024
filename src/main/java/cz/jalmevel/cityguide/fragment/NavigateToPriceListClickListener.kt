/*
 * On click, asks the detail fragment's navigator to open MplaPriceListFragment for the stored
 * value, titled with the item's title.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class NavigateToPriceListClickListener(
    private val value: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull?,
    private val mainImage: Any,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // With no navigator nothing happens; a null item or a null title gives an empty title
        // string.
        fragment.navigator?.navigate(MplaPriceListFragment.newInstance(value, item?.title ?: ""))
    }
}
