/*
 * Starts beacon scanning when a broadcast carries a BLE scan callback type and scanning is
 * enabled, at most once per 30 seconds. The time of the last start is kept in shared preferences.
 */
package cz.jalmevel.beaconscan

import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Date

class BluetoothScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        println("xxxxxy BluetoothScanReceiver onreceive ")
        // -1 marks intents without the callback-type extra, which are ignored.
        val bleCallbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
        val mainprefs = context.getSharedPreferences(context.applicationContext.packageName + "BeaconScanService", Context.MODE_PRIVATE)
        val enable = BeaconScanUtils.getBeaconScanEnabled(context)
        if (bleCallbackType != -1 && enable) {
            val datenow = Date()
            val dateBefore30s = Date(datenow.time - 30000)



            var oldlast = context.applicationContext.packageName + "BeaconScanService"
            var prefs = context.getSharedPreferences(
                oldlast, Context.MODE_PRIVATE
            )
            // The default 0 lets the first broadcast always pass; with a last start at 100000 ms
            // and now 125000 ms the cutoff is 95000, so no scan starts.
            var lastScanDate = prefs.getLong("lastScanDate", 0)


            // Start scanning at most once every 30 seconds
            if (lastScanDate < dateBefore30s.time) {
                println("xxxxxy bleCallbackType" + bleCallbackType + " enable: " + enable)
                BeaconScanUtils.startBeaconScanning(context)
                // The timestamp is written after the scan starts, so it resets the 30-second
                // window.
                prefs.edit().putLong("lastScanDate", Date().time).apply()
            }
        }
    }
}
