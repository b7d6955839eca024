/*
 * Converts a tapped map coordinate into screen pixels and lets the fragment hit-test its icons
 * there; returning true consumes the click.
 */
package cz.jalmevel.cityguide.fragment

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

class MapClickListener(
        private val mapBoxMap: MapboxMap,
        private val fragment: SectionMapFragment
) : MapboxMap.OnMapClickListener {
  override fun onMapClick(point: LatLng): Boolean {
    val screenPoint = mapBoxMap.projection.toScreenLocation(point)
    fragment.handleClickIcon(screenPoint)
    return true
  }
}
