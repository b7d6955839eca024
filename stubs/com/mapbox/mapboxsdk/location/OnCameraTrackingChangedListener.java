// A plain stand-in for the Mapbox Maps SDK's OnCameraTrackingChangedListener that lets the app's
// code run. Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location;

/**
 * Told when the location component's camera mode changes.
 */
public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
