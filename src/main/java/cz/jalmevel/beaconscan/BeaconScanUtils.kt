/*
 * Turns beacon scanning on and off, and sends beacon events out to the app's own services. The
 * on/off switch is a boolean in a private preference file. initScannerBeacons reads it, registers
 * a low-power system BLE scan whose results reach BluetoothScanReceiver through a PendingIntent,
 * then starts BeaconScanService. stopBeaconScanning clears the switch, cancels that scan with an
 * equal PendingIntent and stops the service. sendIntentToAll finds every service of the package
 * declared for ACTION_BEACON and starts each with a copy of the given intent.
 */
package cz.jalmevel.beaconscan

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Switching beacon scanning on and off. While it is on, a system BLE scan wakes
 * [BluetoothScanReceiver] when a beacon of ours is near, which starts [BeaconScanService]; the
 * service reports beacons coming into and out of range to the app's services registered for
 * [ACTION_BEACON].
 */
class BeaconScanUtils {

    companion object {
        /**
         * Action of the app services that receive the scanner's intents (extras "enter" and
         * "beacon").
         */
        const val ACTION_BEACON = "cz.jalmevel.beaconscan.BEACON"

        /**
         * Key of the switch in the preference file; it is absent until startBeaconScanning or
         * stopBeaconScanning first writes it.
         */
        private const val KEY_ENABLED = "beaconScanEnabled"

        // Proximity UUID of the beacons the service ranges for
        private val BEACON_UUID = UUID.fromString("BAA3C8A1-9319-4E86-98A2-3E3645377926")

        // Same preference file as BluetoothScanReceiver keeps its last scan time in
        private fun prefs(context: Context) = context.getSharedPreferences(
            context.applicationContext.packageName + "BeaconScanService", Context.MODE_PRIVATE
        )

        /**
         * Whether the user has switched beacon scanning on; off until then.
         */
        fun getBeaconScanEnabled(context: Context): Boolean {
            // A missing key reads as false, so a fresh install has scanning off.
            return prefs(context).getBoolean(KEY_ENABLED, false)
        }

        /**
         * Called once location permission is granted: when scanning is switched on, registers the
         * background BLE scan (Android 8.0+) and starts scanning now.
         */
        fun initScannerBeacons(context: Context) {
            // Nothing is registered or started unless the switch was already on, so this call
            // never turns scanning on by itself.
            if (!getBeaconScanEnabled(context)) return

            // The PendingIntent form of startScan exists only from API 26; on older devices the
            // service runs without the background scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // iBeacon advertisement: Apple's company id, type 0x02, length 0x15, then the UUID
                val data = ByteBuffer.allocate(18).put(0x02.toByte()).put(0x15.toByte())
                    .putLong(BEACON_UUID.mostSignificantBits).putLong(BEACON_UUID.leastSignificantBits)
                    .array()
                // With all 18 mask bytes set, every byte of data must match: type, length and the
                // 16 UUID bytes (2 + 8 + 8 = 18).
                val mask = ByteArray(18) { 0xFF.toByte() }
                val filter = ScanFilter.Builder().setManufacturerData(0x004C, data, mask).build()
                val settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build()
                // With no adapter (no Bluetooth) or no scanner (Bluetooth off), the system scan is
                // skipped and the service below is still started.
                BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
                    ?.startScan(listOf(filter), settings, getScanPendingIntent(context))
            }

            // This rewrites the switch as true, which it already is here, and starts the service.
            startBeaconScanning(context)
        }

        /**
         * Switches scanning on and starts [BeaconScanService] (as a foreground service from
         * Android 8.0).
         */
        fun startBeaconScanning(context: Context) {
            // apply writes to disk asynchronously, but getBeaconScanEnabled sees the new value at
            // once.
            prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()
            val intent = Intent(context, BeaconScanService::class.java)
            // From API 26 the started service is expected to move itself into the foreground soon
            // after this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Switches scanning off, cancels the background BLE scan and stops the service.
         */
        fun stopBeaconScanning(context: Context) {
            prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // stopScan finds the scan by its PendingIntent, which getScanPendingIntent
                // rebuilds equal to the one given to startScan.
                BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(getScanPendingIntent(context))
            }
            context.stopService(Intent(context, BeaconScanService::class.java))
        }

        /**
         * Calls [onEnabled] when Bluetooth is on; otherwise asks whether to turn it on, and turns it
         * on before calling [onEnabled], or calls [onCancel] when the user refuses. A device without
         * Bluetooth calls [onCancel].
         */
        fun enableBluetoothDialogShow(activity: Activity, onEnabled: (Activity) -> Unit, onCancel: () -> Unit) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            when {
                // A device with no Bluetooth hardware is handled like a refusal.
                adapter == null -> onCancel()
                adapter.isEnabled -> onEnabled(activity)
                else -> AlertDialog.Builder(activity)
                    .setTitle(R.string.bluetooth_off_BS)
                    .setMessage(R.string.bluetooth_enable_question_BS)
                    .setPositiveButton(R.string.bluetooth_enable_BS) { _, _ ->
                        adapter.enable()
                        // onEnabled runs right after enable() is requested; it does not wait for
                        // the adapter to report that it is on.
                        onEnabled(activity)
                    }
                    .setNegativeButton(R.string.cancel_BS) { _, _ -> onCancel() }
                    .setOnCancelListener { onCancel() }
                    .show()
            }
        }

        /**
         * Starts every service of this app registered for [ACTION_BEACON] with the intent's extras.
         */
        fun sendIntentToAll(intent: Intent, context: Context) {
            // setPackage limits the query to this app's services, so other apps that declare the
            // action are never started.
            val query = Intent(ACTION_BEACON).setPackage(context.packageName)
            for (info in context.packageManager.queryIntentServices(query, 0)) {
                // Copying the intent keeps its extras (enter, beacon), while the action and class
                // are replaced so each start is explicit. When no service matches, the loop starts
                // nothing.
                val explicit = Intent(intent)
                    .setAction(ACTION_BEACON)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                // The receiving services go to the foreground in onCreate from Android 8.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(explicit)
                } else {
                    context.startService(explicit)
                }
            }
        }

        private fun getScanPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, BluetoothScanReceiver::class.java)
            // The same receiver class, request code 0 and FLAG_UPDATE_CURRENT give an equal
            // PendingIntent on every call, which is what lets stopBeaconScanning cancel the scan
            // started earlier.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
