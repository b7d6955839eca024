/*
 * On a map loading failure, prints a fixed marker line; the error message is not read.
 */
package cz.jalmevel.cityguide.fragment

import com.mapbox.mapboxsdk.maps.MapView

object MapLoadFailListener : MapView.OnDidFailLoadingMapListener {
    override fun onDidFailLoadingMap(errorMessage: String?) {
        println("xxxxx addOnDidFailLoadingMapListener")
    }
}
