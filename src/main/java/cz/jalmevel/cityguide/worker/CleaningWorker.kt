/*
 * A background worker that posts a notification whose text comes from its input data. Constructing
 * the worker looks up the NotificationManager and makes sure the notification channel exists.
 * doWork then reads the TEXT string and passes it to work, which builds the notification on the
 * main thread; tapping it opens MainActivity. On API 26 and later the channel has to exist before
 * notify is called, and init guarantees that.
 */
package cz.jalmevel.cityguide.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import java.util.Random

class CleaningWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Assigned in init, and doWork relies on it being non-null by the time it runs.
     */
    private var notificationManager: NotificationManager? = null

    /**
     * Creating the channel here means it exists before work posts to DEFAULT_CHANNEL_ID.
     */
    init {
        notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager?.let { createNotificationChannel(it) }
    }

    override fun doWork(): Result {

        // A missing TEXT key gives null, which becomes an empty subtitle.
        val api = inputData.getString(TEXT)
        work(notificationManager!!, api ?: "")

        // Success is reported as soon as the notification is queued on the main looper, not after
        // it is shown.
        return  Result.success()
    }



    companion object {
        const val TEXT = "TEXT"
        const val DEFAULT_CHANNEL_ID = "cleanin_channel"
        const val DEFAULT_CHANNEL_NAME = "Cleaning"

        /**
         * Does nothing below API 26, where channels do not exist; on newer versions the null check
         * leaves an existing channel untouched.
         */
        fun createNotificationChannel(notificationManager: NotificationManager)  {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                    )
                }
            }
        }
        
        fun work(notificationManager: NotificationManager, subtitle: String) {
            // Posting to the main looper lets the caller return before the notification is built.
            Handler(Looper.getMainLooper()).post {
                
                val notificationIntent = Intent(appContext, MainActivity::class.java)
                // If MainActivity is already in the task, activities above it are cleared and the
                // existing instance receives the intent instead of a new one being created.
                notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                val notification = NotificationCompat.Builder(appContext, DEFAULT_CHANNEL_ID)
                        .setContentTitle("Blokové čištění")
                        .setContentText(subtitle)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(R.drawable.icon_zvonek_thoseg)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(subtitle))
                        .build()

                // Each call uses a fresh random id, so a new notification replaces an earlier one
                // only if the ids happen to match.
                notificationManager.notify(Random().nextInt(), notification)
            }
        }
    }

}
