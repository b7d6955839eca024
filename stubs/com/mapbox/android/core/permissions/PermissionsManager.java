// A plain stand-in for Mapbox core's PermissionsManager that lets the app's code run: it checks and
// requests the location permissions through the platform, as the real one does. Written here because
// the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.android.core.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the fine and coarse location permissions.
 */
public class PermissionsManager {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final int REQUEST_PERMISSIONS_CODE = 0;

    private final PermissionsListener listener;

    public PermissionsManager(PermissionsListener listener) {
        this.listener = listener;
    }

    /**
     * True when the fine or the coarse location permission is granted.
     */
    public static boolean areLocationPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, FINE) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, COARSE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both location permissions; when the platform wants a rationale, the listener is told
     * first.
     */
    public void requestLocationPermissions(Activity activity) {
        String[] permissions = new String[]{FINE, COARSE};
        List<String> toExplain = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                toExplain.add(permission);
            }
        }
        if (listener != null && !toExplain.isEmpty()) {
            listener.onExplanationNeeded(toExplain);
        }
        // The permission result goes back to the activity only. This stub has no
        // onRequestPermissionsResult to pass it on, so the listener's onPermissionResult is never
        // called. The SDK's PermissionsManager forwards that result to the listener.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS_CODE);
    }
}
