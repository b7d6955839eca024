// A plain stand-in for the Mapbox Maps SDK's MapboxMap that lets the app's code run: keeps the style,
// camera, listeners and location component the app sets, fires the style callbacks once a style
// document has been read, and answers feature queries from the sources and layers of the style.
// Nothing is drawn. Written here because the Mapbox Maps SDK (a native map renderer) is not served on
// Maven Central here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a {@link MapView}.
 */
public final class MapboxMap {

    /**
     * Told about a tap on the map; returning true stops the listeners after it.
     */
    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    /**
     * Told whenever the camera has moved.
     */
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /**
     * Told when a camera move has finished or was cancelled.
     */
    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    /** Icons without a known image are hit within this many dp of their point. */
    private static final float DEFAULT_HIT_HALF_SIZE_DP = 12f;
    /** Lines are hit within this many dp. */
    private static final float LINE_HIT_DP = 5f;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<Style.OnStyleLoaded> awaitingStyleGetters = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean cameraMovedByApp;
    private Style style;
    private Style.OnStyleLoaded styleLoadedCallback;
    private boolean destroyed;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
        this.locationComponent = new LocationComponent(this);
    }

    // Style

    /** The style once it is fully loaded, otherwise null. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Calls [onStyleLoaded] now when a style is loaded, otherwise once the next one is. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        Style loaded = getStyle();
        if (loaded != null) {
            onStyleLoaded.onStyleLoaded(loaded);
        } else {
            awaitingStyleGetters.add(onStyleLoaded);
        }
    }

    public void setStyle(String style) {
        setStyle(new Style.Builder().fromUri(style), null);
    }

    public void setStyle(String style, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(style), callback);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /**
     * Replaces the style. The new one loads after its document has been read (or found unreadable);
     * then [callback], the waiting getStyle callbacks and the map view's style and map listeners are
     * told, in that order. A newer setStyle before then supersedes this one and its callback.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.markReplaced();
        final Style loading = new Style(builder);
        style = loading;
        styleLoadedCallback = callback;
        StyleLoader.load(mapView.getContext(), builder.getUri(), new StyleLoader.Callback() {
            @Override
            public void onLoaded(final String document, final Map<String, String> geoJsonData) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStyleDocument(loading, document, geoJsonData);
                    }
                });
            }
        });
    }

    private void onStyleDocument(Style loading, String document, Map<String, String> geoJsonData) {
        if (destroyed || loading != style) return;
        loading.finishLoading(document, geoJsonData);
        if (!cameraMovedByApp && document != null) {
            applyStyleCamera(document);
        }
        Style.OnStyleLoaded callback = styleLoadedCallback;
        styleLoadedCallback = null;
        if (callback != null) callback.onStyleLoaded(loading);
        List<Style.OnStyleLoaded> getters = new ArrayList<>(awaitingStyleGetters);
        awaitingStyleGetters.clear();
        for (Style.OnStyleLoaded getter : getters) {
            getter.onStyleLoaded(loading);
        }
        if (loading == style) mapView.onStyleLoaded();
    }

    /** Takes the style's own center and zoom, as the SDK does while the app has not moved the camera. */
    private void applyStyleCamera(String document) {
        try {
            JSONObject json = new JSONObject(document);
            JSONArray center = json.optJSONArray("center");
            CameraPosition.Builder builder = new CameraPosition.Builder();
            if (center != null && center.length() >= 2) {
                builder.target(new LatLng(center.getDouble(1), center.getDouble(0)));
            }
            if (json.has("zoom")) builder.zoom(json.getDouble("zoom"));
            if (json.has("bearing")) builder.bearing(json.getDouble("bearing"));
            applyCamera(builder.build(), false);
        } catch (Exception ignored) {
            // A document without a readable camera leaves the camera as it is.
        }
    }

    // Settings and helpers

    public UiSettings getUiSettings() {
        // The map view's touch handling here never reads these settings. In the SDK, turning off a
        // gesture, such as scrolling, stops that gesture moving the camera.
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves to the position; its unspecified parts (null target, negative numbers) stay. */
    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(map -> cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    /** Moves the camera at once; [callback] is told it finished, on the next main-thread turn. */
    public void moveCamera(CameraUpdate update, final CancelableCallback callback) {
        cameraMovedByApp = true;
        applyCamera(update.getCameraPosition(this), false);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** Moves the camera to where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        // The camera jumps in one step, so move listeners fire once. In the SDK they fire
        // repeatedly while the animation runs.
        cameraMovedByApp = true;
        applyCamera(update.getCameraPosition(this), true);
    }

    /** Turns the map back to north up. */
    public void resetNorth() {
        cameraMovedByApp = true;
        applyCamera(new CameraPosition.Builder().bearing(0).build(), true);
    }

    /** A camera move made by a gesture on the map view. */
    void moveCameraByGesture(CameraPosition position) {
        cameraMovedByApp = true;
        applyCamera(position, false);
    }

    private void applyCamera(CameraPosition update, boolean animated) {
        if (update == null) return;
        LatLng target = update.target != null ? new LatLng(update.target) : cameraPosition.target;
        double zoom = update.zoom >= 0
                ? Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, update.zoom)) : cameraPosition.zoom;
        // Tilt is taken as given here. The SDK limits it to 0 to 60 degrees.
        double tilt = update.tilt >= 0 ? update.tilt : cameraPosition.tilt;
        double bearing = update.bearing >= 0 ? update.bearing % 360 : cameraPosition.bearing;
        CameraPosition next = new CameraPosition(target, zoom, tilt, bearing);
        if (next.equals(cameraPosition)) return;
        cameraPosition = next;
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
        mapView.onCameraDidChange(animated);
    }

    // Listeners

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /** A tap on the map view at [point]: the click listeners are told its position. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) break;
        }
    }

    void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    // Queries

    /**
     * The features drawn at a screen point, topmost first: from the visible layers of the loaded
     * style (only [layerIds] when given) over GeoJSON sources. A point feature is hit inside its icon
     * (the layer's icon image, size and anchor), a line within a few pixels, a polygon inside it.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style loaded = getStyle();
        if (loaded == null || coordinates == null) return result;
        // Only layers over GeoJSON sources are searched here. Their filters, line widths, icon
        // offsets and rotations, text labels and collision hiding are not considered. The SDK
        // instead tests what its renderer actually drew, from every kind of source.
        List<String> wanted = layerIds != null && layerIds.length > 0 ? Arrays.asList(layerIds) : null;
        List<Layer> layers = loaded.layersInOrder();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().getValue())) continue;
            Source source = layer.getSourceId() != null ? loaded.getSource(layer.getSourceId()) : null;
            if (!(source instanceof GeoJsonSource)) continue;
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(null);
            for (int f = features.size() - 1; f >= 0; f--) {
                Feature feature = features.get(f);
                if (hits(loaded, layer, feature, feature.geometry(), coordinates)) result.add(feature);
            }
        }
        return result;
    }

    private boolean hits(Style loaded, Layer layer, Feature feature, Geometry geometry, PointF at) {
        float density = projection.getDensity();
        if (geometry instanceof Point) {
            return hitsIcon(loaded, layer, feature, (Point) geometry, at, density);
        }
        if (geometry instanceof MultiPoint) {
            for (Point point : ((MultiPoint) geometry).coordinates()) {
                if (hitsIcon(loaded, layer, feature, point, at, density)) return true;
            }
            return false;
        }
        if (geometry instanceof LineString) {
            return nearLine(((LineString) geometry).coordinates(), at, LINE_HIT_DP * density);
        }
        if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (nearLine(line, at, LINE_HIT_DP * density)) return true;
            }
            return false;
        }
        if (geometry instanceof Polygon) {
            return insidePolygon(((Polygon) geometry).coordinates(), at);
        }
        if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (insidePolygon(polygon, at)) return true;
            }
        }
        return false;
    }

    private boolean hitsIcon(Style loaded, Layer layer, Feature feature, Point point, PointF at, float density) {
        PointF p = screen(point);
        // Points of layers other than symbol layers, such as circle layers, always get this fixed
        // box here. The SDK hits them by their drawn size.
        float halfWidth = DEFAULT_HIT_HALF_SIZE_DP * density;
        float top = p.y - halfWidth;
        float bottom = p.y + halfWidth;
        if (layer instanceof SymbolLayer) {
            SymbolLayer symbolLayer = (SymbolLayer) layer;
            Object imageName = valueFor(symbolLayer.getIconImage(), feature);
            if (imageName != null) {
                Bitmap image = loaded.getImage(imageName.toString());
                // An icon whose image is missing from the style is never hit here, even if the
                // layer draws a text label at that point.
                if (image == null) return false;
                Object size = valueFor(symbolLayer.getIconSize(), feature);
                float scale = size instanceof Number ? ((Number) size).floatValue() : 1f;
                halfWidth = image.getWidth() * scale / 2f;
                float height = image.getHeight() * scale;
                // Anchors other than bottom and top, such as left, right or the corners, are all
                // treated as centred here. The SDK places the icon by each of them.
                String anchor = symbolLayer.getIconAnchor().getValue();
                if (Property.ICON_ANCHOR_BOTTOM.equals(anchor)) {
                    top = p.y - height;
                    bottom = p.y;
                } else if ("top".equals(anchor)) {
                    top = p.y;
                    bottom = p.y + height;
                } else {
                    top = p.y - height / 2f;
                    bottom = p.y + height / 2f;
                }
            }
        }
        return at.x >= p.x - halfWidth && at.x <= p.x + halfWidth && at.y >= top && at.y <= bottom;
    }

    private static Object valueFor(PropertyValue<?> property, Feature feature) {
        if (property.isExpression()) return property.getExpression().evaluate(feature);
        return property.getValue();
    }

    private boolean nearLine(List<Point> line, PointF at, float tolerance) {
        for (int i = 0; i + 1 < line.size(); i++) {
            PointF a = screen(line.get(i));
            PointF b = screen(line.get(i + 1));
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : ((at.x - a.x) * dx + (at.y - a.y) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            double cx = a.x + t * dx - at.x;
            double cy = a.y + t * dy - at.y;
            if (Math.sqrt(cx * cx + cy * cy) <= tolerance) return true;
        }
        return false;
    }

    private boolean insidePolygon(List<List<Point>> rings, PointF at) {
        if (rings.isEmpty() || !insideRing(rings.get(0), at)) return false;
        for (int i = 1; i < rings.size(); i++) {
            if (insideRing(rings.get(i), at)) return false;
        }
        return true;
    }

    private boolean insideRing(List<Point> ring, PointF at) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            PointF a = screen(ring.get(i));
            PointF b = screen(ring.get(j));
            if ((a.y > at.y) != (b.y > at.y)
                    && at.x < (b.x - a.x) * (at.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }
}
