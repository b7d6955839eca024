// A plain stand-in for the Mapbox Maps SDK's PropertyFactory that lets the app's code run: makes the
// layer properties the app sets. Written here because the Mapbox Maps SDK is not served on Maven
// Central here.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Locale;

/**
 * Property values named as in the style specification.
 */
public class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    /** The colour is kept in the SDK's "rgba(r, g, b, a)" form. */
    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", String.format(Locale.US, "rgba(%d, %d, %d, %s)",
                Color.red(value), Color.green(value), Color.blue(value), Color.alpha(value) / 255f));
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression expression) {
        return new PropertyValue<>("icon-image", expression);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconSize(Expression expression) {
        return new PropertyValue<>("icon-size", expression);
    }
}
