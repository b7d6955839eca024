// A plain stand-in for the Mapbox Maps SDK's UiSettings that lets the app's code run: keeps the
// gesture and ornament switches the app sets. Written here because the Mapbox Maps SDK is not served
// on Maven Central here.
package com.mapbox.mapboxsdk.maps;

/**
 * Gesture and ornament settings; everything starts enabled, as in the SDK.
 */
public final class UiSettings {

    /**
     * This stub keeps only four switches, while the SDK's UiSettings also has compass, zoom and
     * scroll settings, among others.
     */
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean attributionEnabled = true;
    private boolean logoEnabled = true;

    UiSettings() {
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        this.rotateGesturesEnabled = rotateGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        this.tiltGesturesEnabled = tiltGesturesEnabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }

    public void setAttributionEnabled(boolean attributionEnabled) {
        this.attributionEnabled = attributionEnabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }
}
