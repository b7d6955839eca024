/*
 * On an IO coroutine, reads attributes of the geofencing notification type from the app database
 * and checks location permissions only if any exist. It needs fine location, plus background
 * location on Android 10 and later. With the permissions granted it plans geofencing notifications
 * at once; otherwise it posts a permission request, tagged with RC_LOCATION_GEONOTIF, to the UI
 * thread.
 */
package cz.jalmevel.cityguide

import android.Manifest

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.RC_LOCATION_GEONOTIF
import cz.jalmevel.cityguide.utils.GeofencingUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.EasyPermissions

suspend fun requestLocationPermissionForGeofencing(activity: MainActivity) {
    withContext(Dispatchers.IO) {
        // Called before App.database is read, which is dereferenced with !! and would throw if
        // still null.
        getDB()
        val attrGeofencingNotification = App.database!!
            .attributeDao()
            .getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value)

        if (attrGeofencingNotification.isNotEmpty()) {

            // From Q, API 29, background location is a separate permission and has to be requested
            // along with fine location.
            val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            if (EasyPermissions.hasPermissions(activity, *permissions)) {
                // Planning runs here on the IO dispatcher, not on the main thread.
                GeofencingUtils.planGeofencingNotification()
            } else {
                // The request shows UI, so it runs on the main thread, once the caller that
                // blocks it has returned.
                activity.runOnUiThread {
                    EasyPermissions.requestPermissions(
                        activity,  // Where to call from
                        activity.getString(R.string.location_rationale),  // Rationale
                        RC_LOCATION_GEONOTIF,  // Request code
                        *permissions
                    )
                }
            }
        }
    }
}
