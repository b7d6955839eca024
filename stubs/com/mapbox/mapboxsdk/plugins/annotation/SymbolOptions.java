// A plain stand-in for the Mapbox annotation plugin's SymbolOptions that lets the app's code run.
// Written here because the Mapbox Maps SDK and its plugins are not served on Maven Central here.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * What a new symbol looks like and where it stands.
 */
public class SymbolOptions {

    /**
     * The plugin's SymbolOptions also has text, size and colour options, which this stub lacks.
     */
    LatLng latLng;
    String iconImage;
    String iconAnchor;
    boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng != null ? new LatLng(latLng) : null;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconAnchor(String iconAnchor) {
        this.iconAnchor = iconAnchor;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
