/*
 * Checks the app's background paths under Robolectric: push tags at start, a received and opened
 * push, the daily update work, a geofence entry and beacon ranging. Each test calls the real entry
 * point, such as a OneSignal handler, the WorkManager work, the geofence receiver or the beacon
 * services. It then waits through AppStart.waitFor for the effect in tags, the database, started
 * activities or posted notifications.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.location.Geofence
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import com.onesignal.OneSignal
import cz.jalmevel.beaconscan.BeaconScanService
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.utils.GeofencingUtils
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.et_kutils.DevPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push tags, push receive/open, the daily silent update, geofence and beacon notifications. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun tags(): JSONObject {
        var tags: JSONObject? = null
        // getTags answers through a callback, so the looper is pumped until the callback has
        // filled tags.
        OneSignal.getTags { tags = it }
        AppStart.waitFor { tags != null }
        return tags!!
    }

    /**
     * Database calls run on the IO dispatcher and block the test until they return.
     */
    private fun <T> db(read: CityguideDatabase.() -> T): T = runBlocking(Dispatchers.IO) { DB.read() }

    /** The notification titled [title] once the app has posted it. */
    private fun notification(title: String): Notification {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var found: Notification? = null
        // Polls all posted notifications by their title extra; on timeout the message lists every
        // title seen.
        AppStart.waitFor({ "notifications: ${manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }}" }) {
            found = manager.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
            found != null
        }
        return found!!
    }

    private fun opensDetailOf(n: Notification, guid: Long) {
        // The pending intent is never sent. Its saved intent is read instead, to check that it
        // opens MainActivity with the item guid.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(guid, intent.getLongExtra(DEEPLINK_ITEM_GUID, 0))
    }

    @Test
    fun startSendsTheTopicTagsAndDeletesUnusedOnes() {
        // the start sent every topic of the notification settings, switched on
        AppStart.waitFor { tags().length() == 9 }
        assertEquals("1", tags().getString("zpravodaj"))

        // the user switched one topic off; a tag of a topic the city dropped is still on the device
        OneSignal.sendTags(JSONObject().put("aktuality", "0").put("sport_2019", "1"))
        OneSignalHandler.handleOnAppStart()
        AppStart.waitFor { !tags().has("sport_2019") }
        assertEquals("0", tags().getString("aktuality"))
        assertEquals(9, tags().length())
    }

    @Test
    fun aReceivedPushItemIsStoredInTheNewsAndOpeningItOpensItsDetail() {
        AppStart.launch()
        val jsonItem = JSONObject().put("id", 5000).put("title", "Uzavírka mostu").put("description", "Most bude v sobotu uzavřen.")
            .put("release_date", "14.12.2026 08:00:00")
            .put("item_attributes", JSONArray().put(JSONObject().put("id", 5001).put("attribute_type", 22).put("value", "1")))
        val push = OSNotification().apply {
            payload = OSNotificationPayload().apply {
                title = "Uzavírka mostu"; body = "Most bude v sobotu uzavřen."
                additionalData = JSONObject().put("guid", "5000").put("itemType", 1).put("jsonItem", jsonItem.toString())
            }
        }

        // The handler is called directly, as the push library would call it on receipt; the item
        // in jsonItem must be stored along with its attribute.
        OneSignal.getNotificationReceivedHandler().notificationReceived(push)
        val stored = db { itemDao().getList(listOf(5000L)).single() }
        assertEquals("Uzavírka mostu", stored.title)
        assertEquals(94L, stored.itemSection)  // the news section
        assertEquals(listOf("1"), db { attributeDao().getList(listOf(5001L)).map { it.value } })

        OneSignal.getNotificationOpenedHandler().notificationOpened(OSNotificationOpenResult().apply { notification = push })
        // Started activities are drained in order until one carries the item guid, which skips any
        // others the app started.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.hasExtra(DEEPLINK_ITEM_GUID) }
        assertEquals(5000L, started.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        assertEquals(1, started.getIntExtra(DEEPLINK_ITEM_TYPE, -1))
        // The started intent is replayed into a new activity, which must show the item's detail
        // with its title.
        val detail = AppStart.launch(started) { it.screen() is DetailFragment && AppStart.texts(it.screen()!!.view).contains("Uzavírka mostu") }
        assertTrue(detail.screen() is DetailFragment)
        // later tests share the database, so the pushed news is removed
        db { itemDao().delete(stored) }
    }

    @Test
    fun theDailyWorkerImportsAgainFromTheStoredUpdateUrl() {
        AppStart.launch()
        // The start must have enqueued exactly one unique work named messageWorker.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("messageWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // a day later; the item went missing locally
        AppStart.cityguidePrefs().edit().putLong("UPDATE_LAST_PLANNED", System.currentTimeMillis() - 25 * 3600_000L).commit()
        db { itemDao().delete(*itemDao().getList(listOf(100L)).toTypedArray()) }
        // the job scheduler starts the work as WorkManager's SystemJobService does
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())

        // The item's return proves the import ran, and the request path shows which source it
        // read.
        AppStart.waitFor({ "asked ${AppStart.server.requests.map { it.path }}" }) { db { itemDao().getList(listOf(100L)) }.isNotEmpty() }
        assertTrue(AppStart.server.requests.any { it.path == "/control/data/brarivel3/output/diff/cs/database.xml" })
    }

    @Test
    fun enteringTheGeofenceOfAnItemNotifiesIt() {
        // Granted before launch, so the start can plan geofences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // the geofence log is written in dev mode only
        DevPrefs.setDevMode(true)
        try {
            AppStart.launch()
            AppStart.waitFor { DebugLogManager.readLogs(DebugLogManager.Type.GEOFENCE).any { "planGeofencingNotification" in it } }
        } finally {
            // Dev mode is switched off in finally, so later tests run without it even when the
            // wait times out.
            DevPrefs.setDevMode(false)
        }

        // Play Services reports entering the geofence planned for the town hall
        val geofence = GeofencingUtils.getGeofence(db { itemDao().getListFull(listOf(300L)) }.single())!!
        // The geofence is marshalled into parcel bytes, and those bytes go into the geofence list
        // extra that the receiver reads.
        val parcel = Parcel.obtain().apply { (geofence as Parcelable).writeToParcel(this, 0) }
        val event = Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
        // The receiver is called directly with an enter transition and must post a notification
        // for the item.
        GeofenceBroadcastReceiver().onReceive(app, event)

        opensDetailOf(notification("Radnice"), 300)
    }

    @Test
    fun beaconsInRangeNotifyTheirOwnItems() {
        AppStart.launch()
        // the scanner service as Android starts it; the library then reports the beacons of a ranging cycle
        Robolectric.buildService(BeaconScanService::class.java).create().get().onBeaconServiceConnect()
        fun beacon(minor: String) = Beacon.Builder().setId1("baa3c8a1-9319-4e86-98a2-3e3645377926").setId2("1").setId3(minor).build()
        // The two beacons share id1 and id2 and differ only in id3; each must lead to its own
        // item's notification.
        BeaconManager.getInstanceForApplication(app).rangingNotifiers.single().didRangeBeaconsInRegion(listOf(beacon("2"), beacon("3")), null)
        // Robolectric only records service starts, so each start of BeaconReceiverService is built
        // and run here.
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == BeaconReceiverService::class.java.name }
            .forEach { Robolectric.buildService(BeaconReceiverService::class.java, it).create().startCommand(0, 1) }

        opensDetailOf(notification("Lázně & posilovna"), 301)
        opensDetailOf(notification("Radnice"), 300)
    }
}
