// A plain stand-in for the Mapbox Maps SDK's Style that lets the app's code run: keeps the sources,
// layers and images the app adds, and those the style document names, so the app's map logic runs
// and can be read back. Nothing is rendered. Written here because the Mapbox Maps SDK (a native map
// renderer) is not served on Maven Central here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map style. It is fully loaded once the map has read its document; a newer setStyle replaces it.
 */
public class Style {

    /**
     * Told when a style has finished loading.
     */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    /**
     * Where the style document comes from.
     */
    public static class Builder {
        private String styleUri;

        /** A style URL: http(s)://, asset://, file:// or mapbox://. */
        public Builder fromUri(String uri) {
            this.styleUri = uri;
            return this;
        }

        String getUri() {
            return styleUri;
        }
    }

    private final String uri;
    private String json;
    private boolean fullyLoaded;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(Builder builder) {
        this.uri = builder.getUri();
    }

    /** The URL the style was set from. */
    public String getUri() {
        return uri;
    }

    /** The style document as read, or null when it could not be read. */
    public String getJson() {
        return json;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    /** Adds a source; the id must not be in use, as with the SDK. */
    public void addSource(Source source) {
        // Throws IllegalStateException here. The SDK throws its own CannotAddSourceException for a
        // duplicate id.
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    /** Adds a layer on top of the others; the id must not be in use, as with the SDK. */
    public void addLayer(Layer layer) {
        // Throws IllegalStateException here. The SDK throws its own CannotAddLayerException for a
        // duplicate id.
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    /** Adds or replaces an image that icons refer to by name. */
    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    /** The layers from bottom to top. */
    List<Layer> layersInOrder() {
        return layers;
    }

    void markReplaced() {
        fullyLoaded = false;
    }

    /**
     * Finishes loading from the document [document] (null when unreadable): its sources and
     * layers are added, GeoJSON data given inline or fetched into [fetchedData] by URL.
     */
    void finishLoading(String document, Map<String, String> fetchedData) {
        if (document != null) {
            json = document;
            try {
                readDocument(new JSONObject(document), fetchedData);
            } catch (Exception ignored) {
                // An unparsable document leaves the style without sources and layers.
            }
        }
        fullyLoaded = true;
    }

    private void readDocument(JSONObject document, Map<String, String> fetchedData) throws Exception {
        JSONObject sourceObjects = document.optJSONObject("sources");
        if (sourceObjects != null) {
            Iterator<String> ids = sourceObjects.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject source = sourceObjects.getJSONObject(id);
                if ("geojson".equals(source.optString("type"))) {
                    Object data = source.opt("data");
                    String geoJson = data instanceof String ? fetchedData.get(data) : data != null ? data.toString() : null;
                    GeoJsonSource geoJsonSource = new GeoJsonSource(id);
                    FeatureCollection collection = parseGeoJson(geoJson);
                    if (collection != null) geoJsonSource.setGeoJson(collection);
                    sources.put(id, geoJsonSource);
                } else {
                    // Sources of other types, such as vector or raster, are kept here only by id
                    // and hold no data. Their layers therefore never return features from
                    // queryRenderedFeatures.
                    sources.put(id, new Source(id) {
                    });
                }
            }
        }
        JSONArray layerArray = document.optJSONArray("layers");
        if (layerArray != null) {
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                String id = layerObject.getString("id");
                String source = layerObject.has("source") ? layerObject.getString("source") : null;
                String type = layerObject.optString("type");
                Layer layer;
                // Only symbol and line layers get their own classes here. Fill, circle and all
                // other layer types become a plain Layer.
                if ("symbol".equals(type)) layer = new SymbolLayer(id, source);
                else if ("line".equals(type)) layer = new LineLayer(id, source);
                else layer = new Layer(id, source) {
                };
                // Visibility is the only property read from a layer. Its filter, paint and other
                // layout properties are ignored, so queries match all of a source's features,
                // unlike the SDK.
                JSONObject layout = layerObject.optJSONObject("layout");
                if (layout != null && layout.has("visibility")) {
                    layer.setProperties(PropertyFactory.visibility(layout.getString("visibility")));
                }
                if (getLayer(id) == null) layers.add(layer);
            }
        }
    }

    /** GeoJSON of a collection, a feature or a geometry, as a collection; null when unreadable. */
    static FeatureCollection parseGeoJson(String geoJson) {
        if (geoJson == null) return null;
        try {
            String type = new JSONObject(geoJson).optString("type");
            switch (type) {
                case "FeatureCollection": return FeatureCollection.fromJson(geoJson);
                case "Feature": return FeatureCollection.fromFeature(Feature.fromJson(geoJson));
                default: {
                    Geometry geometry = geometryFromJson(type, geoJson);
                    return geometry != null ? FeatureCollection.fromFeature(Feature.fromGeometry(geometry)) : null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Geometry geometryFromJson(String type, String json) {
        switch (type) {
            case "Point": return Point.fromJson(json);
            case "MultiPoint": return MultiPoint.fromJson(json);
            case "LineString": return LineString.fromJson(json);
            case "MultiLineString": return MultiLineString.fromJson(json);
            case "Polygon": return Polygon.fromJson(json);
            case "MultiPolygon": return MultiPolygon.fromJson(json);
            case "GeometryCollection": return GeometryCollection.fromJson(json);
            default: return null;
        }
    }
}
