/*
 * Turns connectivity broadcasts into LiveData. The receiver is registered only between onActive
 * and onInactive. Both the receiver and onActive lead to update, which reads the state from
 * NetworkUtils.checkConnection and sets it.
 */
package cz.jalmevel.et_kutils.livedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext

/**
 * Emits the connectivity state whenever it changes, while it has active observers.
 */
class NetworkLiveData(private val context: Context = appContext) : LiveData<ConnectionInfo>() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }

    /**
     * onActive also calls update itself, so a value is set before any broadcast arrives; the
     * matching broadcast then changes nothing.
     */
    override fun onActive() {
        super.onActive()
        // The sticky broadcast delivers the current state right after registering.
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        update()
    }

    override fun onInactive() {
        super.onInactive()
        context.unregisterReceiver(receiver)
    }

    private fun update() {
        val info = ConnectionInfo(NetworkUtils.checkConnection(context))
        // Repeats of the same state are not delivered again.
        if (value != info) value = info
    }
}
