/*
 * Handles beacon events delivered as intents on IntentService's worker thread. For an "enter"
 * event it passes the beacon's uuid, major and minor as strings to BeaconUtils.onBeaconFound,
 * using empty strings when the beacon extra is absent. On API 26 and above it runs in the
 * foreground with an ongoing notification, and it creates that notification's channel itself.
 */
package cz.jalmevel.cityguide

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import cz.jalmevel.beaconscan.EtBeacon
import cz.jalmevel.cityguide.utils.BeaconUtils
import cz.jalmevel.et_kutils.appContext

class BeaconReceiverService : IntentService("BeaconReceiverService") {

	override fun onHandleIntent(intent: Intent?) {
		if (intent != null) {
			val enter = intent.getBooleanExtra("enter", false)
			val beacon: EtBeacon? = intent.getParcelableExtra("beacon")

			// Exit events and null intents do nothing.
			if (enter) {
				val uuid = beacon?.uuid ?: ""
				val major = beacon?.major?.toString() ?: ""
				val minor = beacon?.minor?.toString() ?: ""
				BeaconUtils.onBeaconFound(uuid, major, minor)
			}
		}
	}

	override fun onCreate() {
		super.onCreate()
		if (Build.VERSION.SDK_INT >= 26) {
			// The service enters the foreground in onCreate, before any intent is handled.
			startForeground(1012, getServiceNotification())
		}
	}

	fun getServiceNotification(): Notification {
		val channelId =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					createNotificationChannel()
				} else {
					// If earlier version channel ID is not used
					""
				}

		val notificationBuilder = NotificationCompat.Builder(this, channelId)
		return notificationBuilder.setContentTitle(appContext.getString(R.string.beacon_searching))
				.setSmallIcon(cz.jalmevel.beaconscan.R.drawable.lighthouse_on)
				.setOngoing(true)
				.build()
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private fun createNotificationChannel(): String {
		val channelId = "scanning_service"
		val channelName = appContext.getString(R.string.rating_successfully_sent)
		val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
		chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
		val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Creating a channel with an id that already exists does not add a second channel, so it
		// is fine to call this each time.
		manager.createNotificationChannel(chan)
		return channelId
	}
}
