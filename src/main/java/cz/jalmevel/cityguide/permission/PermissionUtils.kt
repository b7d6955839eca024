/*
 * Reports whether the app holds neither the fine nor the coarse location permission. It checks
 * against the application context unless a caller passes another context.
 */
package cz.jalmevel.cityguide.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import cz.jalmevel.et_kutils.appContext

class PermissionUtils
{
    companion object
    {
        fun isLocationDisabled(context:Context = appContext) : Boolean
        {
            // This is true only when both checks fail, so holding either permission alone counts
            // as location enabled.
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        }
    }
}
