// A plain stand-in for the Mapbox Maps SDK's RenderMode constants that lets the app's code run.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location.modes;

/**
 * How the device location is drawn.
 */
public final class RenderMode {

    /** A plain location dot. */
    public static final int NORMAL = 18;

    /** A location dot with a compass arrow. */
    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
