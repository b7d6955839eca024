/*
 * Publishes the device location as LiveData pairs tagged with where each fix came from. When it
 * becomes active it first posts the cached last known fix as LAST, then streams fresh
 * high-accuracy fixes as REGULAR through a callback until no observer is active. If
 * PermissionUtils reports location as disabled, activation posts nothing.
 */
package cz.jalmevel.cityguide.livedata

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import cz.jalmevel.cityguide.permission.PermissionUtils
import cz.jalmevel.et_kutils.appContext

@SuppressLint("MissingPermission")
class LocationLiveData(val context: Context = appContext) :
    LiveData<Pair<LocationType, Location>>() {

    private val locationProviderClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // Only the newest fix of a delivered batch is posted, and a missing result is ignored.
            locationResult?.lastLocation?.let { setValue(LocationType.REGULAR to it) }
        }
    }

    override fun onActive() {
        super.onActive()

        if(PermissionUtils.isLocationDisabled(context))
            return

        // A null cached fix, meaning none is known, posts nothing.
        locationProviderClient.lastLocation.addOnSuccessListener {
            it?.let {
                setValue(LocationType.LAST to it)
            }
        }

        // Fixes arrive on the looper of the thread running onActive, which LiveData calls on the
        // main thread, so setValue is allowed in the callback.
        locationProviderClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.myLooper())
    }

    override fun onInactive() {
        locationProviderClient.removeLocationUpdates(locationCallback)
    }

    private fun createLocationRequest() = LocationRequest().apply {
        // Asks for a fix every 5000 ms but accepts them as often as every 2000 ms.
        interval =  1000 * 5
        fastestInterval = 1000 * 2
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
}
