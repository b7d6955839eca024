// A plain stand-in for the Mapbox Maps SDK's LineLayer that lets the app's code run: keeps the line
// properties the app sets. Written here because the Mapbox Maps SDK is not served on Maven Central
// here.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Draws the lines of its source.
 */
public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width");
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color");
    }
}
