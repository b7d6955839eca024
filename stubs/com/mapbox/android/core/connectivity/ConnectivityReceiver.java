// A plain stand-in for Mapbox core's ConnectivityReceiver that lets the app's code run: it answers
// from the platform's ConnectivityManager, as the real one does. Written here because the Mapbox
// Maps SDK is not served on Maven Central here.
package com.mapbox.android.core.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityReceiver {

    private ConnectivityReceiver() {
    }

    /**
     * True when the active network is connected; false without a context or a network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
