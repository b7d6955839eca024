// A plain stand-in for the Mapbox Maps SDK's Projection that lets the app's code run: converts
// between positions and screen pixels of the map view in Web Mercator (512 px tiles), as the SDK's
// renderer does. Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Screen pixels are measured from the map view's top left corner; the camera target sits at the
 * view's centre and the bearing turns the map clockwise.
 */
public class Projection {

    /** Size of one tile in density-independent pixels. */
    public static final double TILE_SIZE = 512.0;

    /** Smallest and largest zoom the camera takes. */
    public static final double MIN_ZOOM = 0.0;
    public static final double MAX_ZOOM = 25.5;

    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /** The screen pixel of a position under the current camera. */
    public PointF toScreenLocation(LatLng location) {
        // The camera's tilt is ignored here, so positions are placed as if the map were seen
        // straight down. The SDK's projection accounts for tilt.
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * worldSize;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * worldSize;
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (x + getWidth() / 2.0), (float) (y + getHeight() / 2.0));
    }

    /** The position under a screen pixel under the current camera. */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double x = point.x - getWidth() / 2.0;
        double y = point.y - getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        double mx = mercatorX(camera.target.getLongitude()) + dx / worldSize;
        double my = mercatorY(camera.target.getLatitude()) + dy / worldSize;
        return new LatLng(latitudeOf(my), longitudeOf(mx));
    }

    /** Width of the map view in pixels (0 before layout). */
    public int getWidth() {
        return mapView.getWidth();
    }

    /** Height of the map view in pixels (0 before layout). */
    public int getHeight() {
        return mapView.getHeight();
    }

    /** Screen pixels per density-independent pixel. */
    public float getDensity() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private double worldSize(double zoom) {
        return TILE_SIZE * getDensity() * Math.pow(2, zoom);
    }

    /** Longitude to Mercator x, 0 at 180° W and 1 at 180° E. */
    public static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to Mercator y, 0 at the north edge and 1 at the south edge. */
    public static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Mercator x back to longitude. */
    public static double longitudeOf(double mercatorX) {
        return mercatorX * 360.0 - 180.0;
    }

    /** Mercator y back to latitude. */
    public static double latitudeOf(double mercatorY) {
        double n = Math.PI - 2 * Math.PI * mercatorY;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return Math.max(-90.0, Math.min(90.0, lat));
    }
}
