// A plain stand-in for the Mapbox Maps SDK's CameraPosition that lets the app's code run: where the
// map looks. Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * The camera's target, zoom, tilt and bearing. A position from the Builder may leave the target
 * null and the numbers at -1: moving the camera there keeps those parts as they are.
 */
public final class CameraPosition {

    /**
     * The SDK's CameraPosition is Parcelable. This stub is not, so a position cannot be put in a
     * Bundle or Parcel.
     */
    public final double bearing;
    public final LatLng target;
    public final double tilt;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return (target == null ? other.target == null : target.equals(other.target))
                && Double.compare(zoom, other.zoom) == 0
                && Double.compare(tilt, other.tilt) == 0
                && Double.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        int result = target != null ? target.hashCode() : 0;
        result = 31 * result + Double.valueOf(zoom).hashCode();
        result = 31 * result + Double.valueOf(tilt).hashCode();
        result = 31 * result + Double.valueOf(bearing).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    /**
     * Builds a position; parts not set stay unspecified.
     */
    public static final class Builder {
        private double bearing = -1;
        private LatLng target = null;
        private double tilt = -1;
        private double zoom = -1;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
