/*
 * Reports whether an active network is connected, through the deprecated activeNetworkInfo API.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.net.ConnectivityManager

import cz.jalmevel.et_kutils.appContext

@Deprecated("Pouzivej NetworkUtils z et-kutils")
class NetworkUtils {
    companion object {
        @Suppress("DEPRECATION")
        fun checkConnection(context: Context): Boolean{
            // If the service is missing or not a ConnectivityManager, cm is null and the result is
            // false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val netInfo = cm?.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }

        /**
         * Re-checks with the app-wide context on every read.
         */
        val isOnline
            get() = checkConnection(appContext)
    }
}
