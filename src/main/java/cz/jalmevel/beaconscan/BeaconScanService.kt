/*
 * Runs a background service that ranges for beacons in one fixed region and broadcasts an intent
 * each time a beacon enters or leaves range. onCreate goes foreground on Android O and later and
 * calls scan, which configures the application-wide BeaconManager and binds this consumer; the
 * library then calls onBeaconServiceConnect, which starts ranging and registers the notifier. Each
 * ranging pass builds a map of the beacons seen now, compares it with oldBeacons to send exit and
 * enter intents, and then makes it the new baseline. A "cancel" start command stops the service,
 * and onDestroy unregisters the notifier and unbinds.
 */
package cz.jalmevel.beaconscan

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.Timer
import java.util.TimerTask
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region

class BeaconScanService : Service(), BeaconConsumer {

    /**
     * Beacons seen in the previous ranging pass, keyed by the concatenated id1, id2 and id3
     * strings; only the range notifier reads and rewrites it.
     */
    val oldBeacons = HashMap<String, EtBeacon>()
    private var beaconManager: BeaconManager? = null

    /**
     * Called by the library once bind in scan has connected, so ranging can only start after scan
     * has run.
     */
    override fun onBeaconServiceConnect() {
        println("xxxxx onBeaconServiceConnect")
        // Drops notifiers left on the shared manager so only the notifier added below dispatches
        // enter and exit intents.
        beaconManager?.removeAllRangeNotifiers()
        beaconManager?.startRangingBeaconsInRegion(
            Region(
                "myRangingUniqueId",
                Identifier.parse("BAA3C8A1-9319-4E86-98A2-3E3645377926"),
                null,
                null
            )
        )
        // The notifier receives the beacons found in one scan cycle and diffs them against the
        // previous cycle.
        beaconManager?.addRangeNotifier { listOfBeacons, _ ->
            val newBeacons = HashMap<String, EtBeacon>()

            for (beacon in listOfBeacons) {
                // The three identifiers make the key, so a beacon counts as the same beacon across
                // passes only when all three match.
                val key = beacon.id1.toString() + beacon.id2.toString() + beacon.id3.toString()
                val uuid = beacon.id1.toString()
                val major = beacon.id2.toInt()
                val minor = beacon.id3.toInt()
                val newBeacon = EtBeacon(uuid, major, minor)
                newBeacons[key] = newBeacon
            }

            // Notify about beacons that are no longer in range
            oldBeacons.entries.forEach {
                // A key present last pass but absent now means the beacon left; for example old
                // {A, B} and new {B, C} send an exit for A and an enter for C, and nothing for B.
                if (newBeacons.containsKey(it.key) == false) {
                    val intent = Intent()
                    intent.putExtra("enter", false)
                    intent.putExtra("beacon", it.value)
                    // The inner it here is the application context, not the map entry.
                    applicationContext?.let {
                        BeaconScanUtils.sendIntentToAll(intent, it)
                    }
                }
            }

            // Notify about beacons that newly came into range
            newBeacons.entries.forEach {
                // Keys absent from the previous pass are new arrivals and get an intent with
                // "enter" set to true.
                if (oldBeacons.containsKey(it.key) == false) {
                    val intent = Intent()
                    intent.putExtra("enter", true)
                    intent.putExtra("beacon", it.value)
                    applicationContext?.let {
                        BeaconScanUtils.sendIntentToAll(intent, it)
                    }
                }
            }

            // The contents are replaced rather than the map reassigned; an empty pass leaves the
            // baseline empty, after every earlier beacon got an exit intent.
            oldBeacons.clear()
            oldBeacons.putAll(newBeacons)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        println("XXXX onBind service")
        return null
    }

    /**
     * Keeps repeated start commands from scheduling another stop timer; onDestroy resets it.
     */
    var isRunning: Boolean = false

    /**
     * The "cancel" action comes from the stop button built in getServiceNotification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "cancel") {
            println("Stop service")
            stopAll()
        } else if (!isRunning) {
            isRunning = true

            // Only on Android O and later, a timer stops the service after 15 * 60 * 1000 = 900000
            // ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        this@BeaconScanService.stopService(
                            Intent(
                                this@BeaconScanService.applicationContext,
                                BeaconScanService::class.java
                            )
                        )  // close the service after 15min
                    }
                }, 15 * 60 * 1000.toLong())
            }
        }
        // Sticky restart is requested even after a cancel command.
        return Service.START_STICKY
    }

    /**
     * onCreate runs once per service instance before the first onStartCommand, so scanning begins
     * whatever action the starting intent carries.
     */
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a started background service to go foreground, here with
            // notification id 101.
            startForeground(101, getServiceNotification())
        }
        println("XXXX onStartCommand service " + isRunning)
        scan()
    }

    /**
     * Replaces all parsers with one layout so id1, id2 and id3 come from it; each cycle scans for
     * 3 s and then waits 1 s, about 4 s per cycle.
     */
    fun scan() {
        println("XXXX scan ")
        beaconManager = BeaconManager.getInstanceForApplication(this)
        beaconManager?.beaconParsers?.clear()
        beaconManager?.beaconParsers?.add(
            BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
        )

        beaconManager?.setEnableScheduledScanJobs(false)
        // Binding triggers onBeaconServiceConnect once the library service is ready.
        beaconManager?.bind(this)
        beaconManager?.setBackgroundBetweenScanPeriod(1 * 1000) // change background scan cycle and scan duration
        beaconManager?.setForegroundBetweenScanPeriod(1 * 1000)
        beaconManager?.setBackgroundScanPeriod(3 * 1000)
        beaconManager?.setForegroundScanPeriod(3 * 1000)
    }

    private fun stopAll() {
        stopSelf()
    }

    /**
     * Unregisters the notifier and unbinds before nulling the manager, so no further ranging
     * callbacks reach this instance.
     */
    override fun onDestroy() {
        println("XXXX onDestroy service")
        isRunning = false

        beaconManager?.removeAllRangeNotifiers()
        beaconManager?.unbind(this)
        beaconManager = null

        super.onDestroy()
    }

    /**
     * The stop action wraps a PendingIntent that starts this service with action "cancel", which
     * onStartCommand handles by stopping.
     */
    fun getServiceNotification(): Notification {
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel()
        }

        val stopIntent = Intent(this, BeaconScanService::class.java)
        stopIntent.action = "cancel"
        val pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0)

        val builder = NotificationCompat.Builder(this, channelId)

        builder.apply {

            setContentTitle(getString(R.string.beacon_searching_BS))
            setSmallIcon(R.drawable.lighthouse_on)
            setOngoing(true)
            addAction(R.drawable.close_circle, getString(R.string.cancel_BS), pstopIntent)
        }
        val builded = builder.build()
        return builded
    }

    /**
     * Registers the high-importance "scanning_service" channel with private lock-screen visibility
     * and returns its id; registering the same id again does not add a second channel.
     */
    @TargetApi(26)
    private fun createNotificationChannel(): String {
        var channelName = "scanning service"
        var chan =
            NotificationChannel(
                "scanning_service",
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            createNotificationChannel(chan)
        }
        return "scanning_service"
    }
}
