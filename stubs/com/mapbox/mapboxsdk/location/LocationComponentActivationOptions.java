// A plain stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions that lets the app's
// code run. Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/**
 * What the location component is activated with: a context, the loaded style and its options.
 */
public class LocationComponentActivationOptions {

    private final Context context;
    private final Style style;
    private final LocationComponentOptions locationComponentOptions;

    LocationComponentActivationOptions(Context context, Style style, LocationComponentOptions options) {
        this.context = context;
        this.style = style;
        this.locationComponentOptions = options;
    }

    public static Builder builder(Context context, Style fullyLoadedMapStyle) {
        return new Builder(context, fullyLoadedMapStyle);
    }

    public Context context() {
        return context;
    }

    public Style style() {
        return style;
    }

    public LocationComponentOptions locationComponentOptions() {
        return locationComponentOptions;
    }

    public static class Builder {
        private final Context context;
        private final Style style;
        private LocationComponentOptions locationComponentOptions;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.locationComponentOptions = options;
            return this;
        }

        /**
         * The SDK's build throws when the style is null or not fully loaded. This stub accepts any
         * style, including null.
         */
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(context, style, locationComponentOptions);
        }
    }
}
