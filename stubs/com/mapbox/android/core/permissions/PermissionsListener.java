// A plain stand-in for Mapbox core's PermissionsListener that lets the app's code run. Written here
// because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.android.core.permissions;

import java.util.List;

/**
 * Told about a location permission request made through {@link PermissionsManager}.
 */
public interface PermissionsListener {

    void onExplanationNeeded(List<String> permissionsToExplain);

    void onPermissionResult(boolean granted);
}
