/*
 * On parking item changes, refreshes the fragment's parking data only when its arguments hold a
 * PARKING_URL; the list itself is not read.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Item

class ParkingItemsObserver (private val listener: StyleLoadedListener) : Observer<List<Item>?> {
    override fun onChanged(t: List<Item>?) {
        listener.fragment.arguments?.getString("PARKING_URL")?.let { parkingUrl ->
            listener.fragment.refreshParkingData()
        }
    }
}
