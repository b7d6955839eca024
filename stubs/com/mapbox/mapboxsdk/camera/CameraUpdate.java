// A plain stand-in for the Mapbox Maps SDK's CameraUpdate that lets the app's code run. Written here
// because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A change of the camera, worked out against the map's current camera and size.
 */
public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
