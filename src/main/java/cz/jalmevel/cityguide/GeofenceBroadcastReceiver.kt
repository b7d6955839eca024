/*
 * Turns geofence ENTER events into notifications for the items those geofences stand for.
 * onReceive checks the event, parses the request id of each triggering geofence as an item guid
 * and loads that item from the database. notifyItem then applies the per-item rate limit kept in
 * CityguidePrefs, records the showing, makes sure the channel exists and posts a notification
 * whose tap opens MainActivity on that item. getMinDelay reads the rate limit from the item's JSON
 * attribute.
 */
package cz.jalmevel.cityguide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.GeofenceNotif
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.et_kutils.observeOnce

import java.util.Date

/**
 * Receives the geofence transitions registered by GeofencingUtils.planGeofencingNotification. The
 * request id of each geofence is an item guid: entering it shows a notification that opens the
 * item's detail, at most once per the item's minDelay (ms).
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        // An error event carries no transitions, so it is only logged.
        if (event.hasError()) {
            DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "Geofence error: ${GeofenceStatusCodes.getStatusCodeString(event.errorCode)}")
            return
        }
        // Only ENTER is registered; any other transition is ignored.
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) return

        event.triggeringGeofences?.forEach { geofence ->
            DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "Entered geofence ${geofence.requestId}.")
            // A request id that is not a number is skipped; the other geofences of the same event
            // are still handled.
            val guid = geofence.requestId.toLongOrNull() ?: return@forEach
            // The item is read through LiveData, which delivers on the main thread.
            DB.itemDao().loadByGuid(guid).observeOnce { item ->
                item?.let { notifyItem(context.applicationContext, it) }
            }
        }
    }

    /**
     * Shows the notification of [item] unless it was shown less than its minDelay ago.
     */
    private fun notifyItem(context: Context, item: ItemFull) {
        // Without a usable minDelay the delay is 0, so the notification shows on every entry.
        val minDelay = getMinDelay(item) ?: 0L
        val lastShown = CityguidePrefs.getNotificationShown(item.guid)?.shownTime
        // Example: with minDelay 3 600 000 and a showing 1 200 000 ms ago, 1 200 000 < 3 600 000,
        // so it is skipped; once 3 600 000 ms or more have passed it shows again.
        if (lastShown != null && Date().time - lastShown < minDelay) {
            DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "Notification ${item.guid} skipped, shown recently.")
            return
        }
        // The showing is recorded before the notification is built, so the delay counts from this
        // entry.
        CityguidePrefs.addNotificationShown(item.guid)

        createNotificationChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // makes the tap start a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // MainActivity opens the detail of this item after start
            putExtra(DEEPLINK_ITEM_GUID, item.guid)
        }
        // Request code and notification id are the guid, so every item keeps its own.
        val pendingIntent = PendingIntent.getActivity(context, item.guid.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setContentTitle(item.title ?: "")
            .setContentText(TextMaker.subtitle(item))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Posting under the same id replaces an earlier notification of the same item instead of
        // stacking them.
        NotificationManagerCompat.from(context).notify(item.guid.toInt(), notification)
        DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "Notification ${item.guid} shown.")
    }

    /**
     * minDelay of the item's GEOFEONCING_NOTIFICATION attribute, null when missing or unparsable.
     */
    private fun getMinDelay(item: ItemFull): Long? {
        val json = item.attributes.firstOrNull { it.type == AttributeType.GEOFEONCING_NOTIFICATION.value }?.value ?: return null
        // The adapter is built anew on each call and maps the attribute's JSON into GeofenceNotif.
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(GeofenceNotif::class.java)
        // Malformed JSON is caught and gives null, which notifyItem treats as no delay.
        return try {
            adapter.fromJson(json)?.minDelay
        } catch (e: Exception) {
            null
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once; later calls find it and do nothing.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }

    companion object {
        const val CHANNEL_ID = "geofence_channel"
        /**
         * The channel name that users see in the system notification settings, in Czech like the
         * content.
         */
        const val CHANNEL_NAME = "Místa v okolí"
    }
}
