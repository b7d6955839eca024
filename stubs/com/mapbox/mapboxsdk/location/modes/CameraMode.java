// A plain stand-in for the Mapbox Maps SDK's CameraMode constants that lets the app's code run.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location.modes;

/**
 * How the camera follows the device location.
 */
public final class CameraMode {

    /** The camera does not follow the location. */
    public static final int NONE = 8;

    /** The camera follows the location and turns with the direction of travel. */
    public static final int TRACKING_GPS = 34;

    private CameraMode() {
    }
}
