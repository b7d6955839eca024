/*
 * Runs each time the map style finishes loading. It rebuilds symbol and line sources, layers and
 * click handlers on the fragment. On the first load it attaches the data observers; on later loads
 * it refreshes sources instead. Finally it re-enables the style switch button.
 */
package cz.jalmevel.cityguide.fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.maps.MapView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.observeOnce

class StyleLoadedListener internal constructor(val fragment: SectionMapFragment) : MapView.OnDidFinishLoadingStyleListener {

    override fun onDidFinishLoadingStyle() {
        fragment.setupSymbolSources()
        fragment.setupLineSources()
        fragment.setupLineLayer()
        fragment.setUpSymbolLayers()
        fragment.setupClickListeners()

        // Observers are bound to the parent fragment's lifecycle when one exists, otherwise to the
        // fragment itself.
        fragment.mapViewModelNew?.filters?.observe(fragment.parentFragment?: fragment, FiltersObserver)

        // zoomed acts as a first-load flag, so later style switches register no duplicate
        // observers.
        if (!fragment.zoomed) {
            fragment.mapViewModelNew?.gpxPath?.let {
                it.observe(fragment.parentFragment?: fragment, PathObserver(this))
            }
            fragment.mapViewModelNew?.filtredItems?.let {
                it.observe(fragment.parentFragment?: fragment, FiltredItemsObserver(this))
            }

            fragment.arguments?.getString("PARKING_URL")?.let {
                fragment.mapViewModelNew!!.parkingItems.observeOnce(ParkingItemsObserver(this))
            }

            fragment.zoomed = true
        } else {
            fragment.refreshSymbolSources(true)
            fragment.refreshLineSources()
        }

        // Re-enables the button that MapStyleSwitchClickListener disabled before switching.
        val _button = fragment.requireView().findViewById<FloatingActionButton>(R.id.changeMapButton)
        _button.isEnabled = true
    }
}
