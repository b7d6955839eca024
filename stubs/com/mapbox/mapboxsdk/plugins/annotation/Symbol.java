// A plain stand-in for the Mapbox annotation plugin's Symbol that lets the app's code run: one
// marker with the position and icon the app gave it. Written here because the Mapbox Maps SDK and
// its plugins are not served on Maven Central here.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A marker made by a {@link SymbolManager}. Dragging a draggable one (in a test: setLatLng)
 * changes its position.
 */
public class Symbol {

    private final long id;
    private LatLng latLng;
    private final String iconImage;
    private final String iconAnchor;
    private final boolean draggable;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.latLng = options.latLng;
        this.iconImage = options.iconImage;
        this.iconAnchor = options.iconAnchor;
        this.draggable = options.draggable;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * The new position counts at once here, while in the plugin it shows on the map only after
     * SymbolManager.update(symbol).
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getIconAnchor() {
        return iconAnchor;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
