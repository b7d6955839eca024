// A plain stand-in for the Mapbox annotation plugin's SymbolManager that lets the app's code run:
// keeps the symbols the app creates and the icon settings it makes. Nothing is drawn. Written here
// because the Mapbox Maps SDK and its plugins are not served on Maven Central here.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Creates and holds symbols (markers) on a map, keyed by their ids in creation order.
 */
public class SymbolManager {

    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private long currentId = 0;
    private Boolean iconAllowOverlap;
    private Float[] iconTranslate;
    private String iconRotationAlignment;

    /**
     * All three arguments are ignored in this stub, while the plugin's constructor adds its own
     * GeoJSON source and symbol layer to the style.
     */
    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(currentId, options);
        annotations.put(currentId, symbol);
        currentId++;
        return symbol;
    }

    public void deleteAll() {
        annotations.clear();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }

    public Boolean getIconAllowOverlap() {
        return iconAllowOverlap;
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public Float[] getIconTranslate() {
        return iconTranslate;
    }

    public void setIconTranslate(Float[] value) {
        iconTranslate = value;
    }

    public String getIconRotationAlignment() {
        return iconRotationAlignment;
    }

    public void setIconRotationAlignment(String value) {
        iconRotationAlignment = value;
    }
}
