// A plain stand-in for the Mapbox Maps SDK's CameraUpdateFactory that lets the app's code run: the
// camera moves the app asks for, worked out in Web Mercator as the SDK does. Written here because
// the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

/**
 * Makes camera updates.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the target only. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> new CameraPosition.Builder().target(latLng).build();
    }

    /** Moves the target and sets the zoom. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition.Builder().target(latLng).zoom(zoom).build();
    }

    /** Moves to the given position; its unspecified parts stay as they are. */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    /** Sets the zoom only. */
    public static CameraUpdate zoomTo(final double zoom) {
        return map -> new CameraPosition.Builder().zoom(zoom).build();
    }

    /**
     * Centres the box and takes the largest zoom at which it fits inside the map less [padding]
     * pixels on every side. A map too small to hold the padding keeps its zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return map -> {
            double west = Projection.mercatorX(bounds.longitudeWest);
            double east = Projection.mercatorX(bounds.longitudeEast);
            double north = Projection.mercatorY(bounds.latitudeNorth);
            double south = Projection.mercatorY(bounds.latitudeSouth);
            LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
            double width = map.getProjection().getWidth() - 2.0 * padding;
            double height = map.getProjection().getHeight() - 2.0 * padding;
            if (width <= 0 || height <= 0) {
                return new CameraPosition.Builder().target(center).build();
            }
            double tile = Projection.TILE_SIZE * map.getProjection().getDensity();
            double scaleX = (east - west) > 0 ? width / ((east - west) * tile) : Double.MAX_VALUE;
            double scaleY = (south - north) > 0 ? height / ((south - north) * tile) : Double.MAX_VALUE;
            double zoom = Math.log(Math.min(scaleX, scaleY)) / Math.log(2);
            zoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, zoom));
            return new CameraPosition.Builder().target(center).zoom(zoom).build();
        };
    }
}
