// A plain stand-in for the Mapbox Maps SDK's OnMapReadyCallback that lets the app's code run.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.maps;

/**
 * Told when the map of a {@link MapView} can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
