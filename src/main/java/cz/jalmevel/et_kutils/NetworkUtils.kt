/*
 * Reports whether the device has a connected active network, using the connectivity system
 * service.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {

    companion object {
        fun checkConnection(context: Context): Boolean {
            // A missing service, no active network, or a network that isn't connected all give
            // false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return cm?.activeNetworkInfo?.isConnected ?: false
        }

        fun isOnline(): Boolean {
            return checkConnection(appContext)
        }
    }
}
