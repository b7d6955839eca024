// A plain stand-in for the Mapbox Maps SDK's LocationComponentOptions that lets the app's code run.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

/**
 * How the device location is drawn; this stand-in draws nothing, so it has no settings.
 */
public class LocationComponentOptions {

    LocationComponentOptions() {
    }

    /**
     * Ignores the context, from which the SDK's builder reads its default style attributes.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        Builder() {
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
