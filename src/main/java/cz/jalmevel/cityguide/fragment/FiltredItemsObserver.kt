/*
 * Reacts to new filtered item groups by running the fragment's zoom logic once, or else by
 * refreshing its symbol data.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Item

class FiltredItemsObserver(private val listener: StyleLoadedListener) : Observer<HashMap<String, List<Item>>> {
    override fun onChanged(t: HashMap<String, List<Item>>?) {

        // Gives true if any entry in the zoom flag map is true, otherwise null.
        val shouldZoom = listener
                .fragment
                .mapViewModelNew!!
                .shouldZoomeMap
                ?.values
                ?.firstOrNull { it }
        // The zoom path needs a raised flag and a non-empty map; afterwards every flag is set to
        // false, so later updates take the refresh path.
        if (shouldZoom != null && t?.isNotEmpty() == true) {
            listener.fragment.logic()

            listener
                    .fragment
                    .mapViewModelNew!!
                    .shouldZoomeMap
                    ?.forEach { (pos, _) ->
                        listener.fragment.mapViewModelNew!!.shouldZoomeMap?.set(pos, false)
                    }
            return
        }
        listener.fragment.refreshSymbolSources(newData = true)

    }
}
