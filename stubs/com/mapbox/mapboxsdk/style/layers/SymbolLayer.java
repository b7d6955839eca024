// A plain stand-in for the Mapbox Maps SDK's SymbolLayer that lets the app's code run: keeps the
// icon properties the app sets, which the stand-in map uses to tell where a feature is drawn.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Draws an icon for every feature of its source.
 */
public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Object> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Object> getIconSize() {
        return getProperty("icon-size");
    }

    public PropertyValue<String> getIconAnchor() {
        return getProperty("icon-anchor");
    }
}
