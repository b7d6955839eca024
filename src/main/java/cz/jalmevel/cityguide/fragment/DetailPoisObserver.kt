/*
 * Redraws the detail page each time the observed POI list emits. It calls logic on the fragment
 * held by the item observer, passing the fixed item and the new list.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.ItemFull

/**
 * Renders the loaded item again each time its POIs arrive.
 */
internal class DetailPoisObserver(
    private val itemObserver: DetailItemObserver<*>,
    private val item: ItemFull
) : Observer<List<ItemFull>> {

    override fun onChanged(pois: List<ItemFull>?) {
        // A null emission is passed on as null, so logic must accept a missing POI list.
        itemObserver.fragment.logic(item, pois)
    }
}
