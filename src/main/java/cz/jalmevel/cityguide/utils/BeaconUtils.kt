/*
 * Turns a detected beacon into a local notification. Uuid, major and minor are joined into one
 * lookup string, and the matching item is read once from the database. A notification is then
 * posted that opens MainActivity with the item's guid. CityguidePrefs keeps the last time each
 * item was shown, which limits it to one notification per day.
 */
package cz.jalmevel.cityguide.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.DEEPLINK_ITEM_GUID
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import java.util.Date
import java.util.Random

class BeaconUtils {

    companion object {
        val CHANNEL_ID = "DEBUG_CHANNEL"

        fun onBeaconFound(uuid: String, major: String, minor: String, context: Context = appContext) {
            // Posting to the main looper makes the lookup and observeOnce start on the main
            // thread, whatever thread reported the beacon.
            Handler(Looper.getMainLooper()).post {
                println("XXXX beacon $uuid,$major,$minor")
                App.database
                    .itemDao()
                    .loadByBeaconString("$uuid,$major,$minor")
                    .observeOnce {
                        it?.let {
                            // notify about the same item at most once a day
                            val lastShowed = CityguidePrefs.getItemNotificationShowed(it)
                            // For example, a notification shown 23 hours ago gives 82,800,000 ms,
                            // which is below 86,400,000, so the method returns; after 25 hours it
                            // posts again.
                            if (lastShowed != null && (Date().time - lastShowed) < (24*60*60*1000)) return@observeOnce
                            CityguidePrefs.setItemNotificationShowed(it)
                            // On API 26+ the channel must exist before notify, or the notification
                            // is not shown; creating it again each time does no harm.
                            createNotificationChannel(context)
                            val intent = Intent(context, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                                // pass the item guid as extra
                                putExtra(DEEPLINK_ITEM_GUID, it.guid)
                            }
                            // Using the guid as the request code gives each item its own
                            // PendingIntent, so one item's extras don't replace another's.
                            val pendingIntent = PendingIntent.getActivity(context, it.guid.toInt(), intent, 0)

                            // build your notification
                            val notif = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                                setSmallIcon(R.drawable.ic_stat_onesignal_default)
                                setContentTitle("${it.title}")
                                setContentText(TextMaker.subtitle(it))
                                priority = NotificationCompat.PRIORITY_DEFAULT
                                setContentIntent(pendingIntent)
                            }.build()
                            with(NotificationManagerCompat.from(context)) {
                                // A random id adds each notification next to earlier ones instead
                                // of replacing them.
                                notify(Random().nextInt(), notif)
                            }
                        }
                    }
            }
        }

        /**
         * Below API 26 channels don't exist, so nothing is done there.
         */
        private fun createNotificationChannel(context: Context = appContext) {
            // Create the NotificationChannel, but only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "Debug"
                val descriptionText = "Test"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }
                val notificationManager: NotificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.createNotificationChannel(channel)
            }
        }
    }


}
