// A plain stand-in for the Mapbox Maps SDK's style Property constants that lets the app's code run.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Values of layer properties, as in the style specification.
 */
public final class Property {

    public static final String VISIBLE = "visible";
    public static final String NONE = "none";

    public static final String ICON_ANCHOR_CENTER = "center";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";

    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
    public static final String ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport";

    private Property() {
    }
}
