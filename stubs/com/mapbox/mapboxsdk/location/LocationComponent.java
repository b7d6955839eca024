// A plain stand-in for the Mapbox Maps SDK's LocationComponent that lets the app's code run: keeps
// the activation, enabled flag and camera and render modes the app sets, takes the last known
// location from the platform's LocationManager and moves the camera there when tracking. Nothing is
// drawn. Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the device location on the map once activated and enabled.
 */
public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private Context context;
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /**
     * Only the context is kept; the style and options are ignored. Nothing is drawn and no
     * location updates start, unlike the SDK, whose activation sets up its layers and location
     * engine.
     */
    public void activateLocationComponent(LocationComponentActivationOptions options) {
        context = options.context();
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    /**
     * The SDK throws when the component has not been activated first. This stub accepts the call
     * in any order.
     */
    public void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    /**
     * Changes the camera mode; a change is told to the tracking listeners, and a tracking mode moves
     * the camera to the last known location.
     */
    public void setCameraMode(int cameraMode) {
        if (this.cameraMode == cameraMode) return;
        this.cameraMode = cameraMode;
        // The camera moves once, to the last known location. In tracking modes the SDK keeps
        // following later updates, which this stub never does.
        if (cameraMode != CameraMode.NONE) {
            Location location = getLastKnownLocation();
            if (location != null) {
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
            }
        }
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
    }

    public int getRenderMode() {
        return renderMode;
    }

    /**
     * The mode is only stored; no location puck is drawn in any mode.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    /**
     * The newest last-known location of the platform's providers while activated and enabled with a
     * location permission, otherwise null.
     */
    public Location getLastKnownLocation() {
        if (!activated || !enabled || context == null) return null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // A provider the app may not read is skipped.
            }
        }
        return best;
    }
}
