/*
 * Sets up process-wide state when the application starts. Unless this is a ProcessPhoenix restart
 * process, it records version upgrades, loads the config and database into the companion fields,
 * sets padding and text defaults, and plants a logging tree. When the manifest meta-data
 * "onesignal_app_id" is not "none", it starts OneSignal with two handlers: received notifications
 * store news items, and opened notifications launch MainActivity with deep-link extras. It then
 * schedules a daily message worker and starts Mapbox with the configured key. The companion fields
 * are lateinit, so getC, getDB and getFirebaseCrashlytics fail if called before initialize assigns
 * them.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.multidex.MultiDex
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.processphoenix.ProcessPhoenix
import com.mapbox.mapboxsdk.Mapbox
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.config.ConfigManager
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.repository.NewsRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.utils.ReleaseTree
import cz.jalmevel.et_kutils.BaseApp
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.html.utils.BlockConfig
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.TimeUnit

open class App : BaseApp() {
	companion object {
		lateinit var config: Config
		lateinit var database: CityguideDatabase
		lateinit var firebaseCrashlytics: FirebaseCrashlytics
	}

	override fun initialize() {
		super.initialize()
		// In a ProcessPhoenix restart process none of the setup below runs; only super.initialize
		// has run by this point.
		if (ProcessPhoenix.isPhoenixProcess(this)) {
			return
		}

		checkVersionUpgrade()
		config = ConfigManager.getConfigClass(this)
		// config must be assigned first because it is read here. The database is built from
		// bundled assets only when all three hold: no Espresso test, no debug mode, and
		// useAssetsForDb is set in the config.
		database = CityguideDatabase.getDatabase(applicationContext, !isRunningTest() && !DevPrefs.debugMode && config.useAssetsForDb)
		firebaseCrashlytics = FirebaseCrashlytics.getInstance()

		Defaults.paddingLeft = 16.getDp()
		Defaults.paddingRight = 16.getDp()
		Defaults.paddingTop = 16.getDp()
		Defaults.paddingBottom = 16.getDp()

		Timber.plant(if (DevPrefs.isDevOrDebug()) Timber.DebugTree() else ReleaseTree())
		// If the meta-data key is missing, the value is null, which is not "none", so OneSignal
		// setup still runs.
		val onesignalUuid = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.get("onesignal_app_id")?.toString()
		if (onesignalUuid != "none") {
			OneSignal.startInit(this)
					.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
					.unsubscribeWhenNotificationsAreDisabled(true)
					.setNotificationReceivedHandler {
						// Only a non-blank "jsonItem" that parses as JSON becomes a news item;
						// malformed JSON is dropped without logging.
						val jsonItemString = it.payload.additionalData.optString("jsonItem")
						if (!jsonItemString.isNullOrBlank()) {
							try {
								val jsonObject = JSONObject(jsonItemString)
								NewsRepository.addNewsItem(jsonObject)
							} catch (e: JSONException) {
							}
						}
					}
					.setNotificationOpenedHandler(OneSignal.NotificationOpenedHandler {
						val data = it.notification.payload.additionalData
						val jsonItemString = data?.optString("jsonItem")
						if (data != null) {
							// When "guid" is missing or not numeric, toLong throws and the id
							// inside "jsonItem" is used instead, or 0 if that is blank or
							// unparsable. For example, guid "" and jsonItem {"id":42} gives 42.
							val guid: Long = try {
								data.optString("guid").toLong()
							} catch (e: Exception) {
								// Fall back to the id inside the embedded item JSON
								var guidHelper = 0L
								if (!jsonItemString.isNullOrBlank()) {
									try {
										val jsonObject = JSONObject(jsonItemString)
										guidHelper = jsonObject.optLong("id")
									} catch (e: JSONException) {
									}
								}
								guidHelper
							}
							val itemType = data.optInt("itemType", -1)
							val url: String? = data.optString("url", null)
							// A positive guid or any url opens MainActivity as a deep link;
							// itemType is -1 when absent. Otherwise only the title and body are
							// shown.
							if (guid > 0 || url != null) {
								val intent = Intent(this, MainActivity::class.java).apply {
									addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									putExtra(DEEPLINK_ITEM_GUID, guid)
									putExtra(DEEPLINK_ITEM_TYPE, itemType)
									putExtra(DEEPLINK_ITEM_URL, url)
								}
								startActivity(intent)
							} else {
								showSimpleMsg(it.notification.payload.title, it.notification.payload.body)
							}
						} else {
							showSimpleMsg(it.notification.payload.title, it.notification.payload.body)
						}
					})
					.init()
			OneSignal.setLocationShared(false)
			OneSignalHandler.handleOnAppStart()
		}

		BlockConfig.lineSpacing = 1.5f
		BlockConfig.textColor = Defaults.textColor

		CityguidePrefs.saveLastLaunched()
		registerMessageWorker()

		// getC works here only because config was assigned earlier in this method.
		Mapbox.getInstance(appContext, getC().mapBoxApiKey)
	}

	private fun checkVersionUpgrade() {
		val lastVersion = CityguidePrefs.lastVersion
		// The upgrade hook runs when no version is stored or the stored one differs from 1, and
		// isFirstRun is true only when none is stored. The version is saved afterwards in every
		// case.
		if (lastVersion == null || lastVersion != 1) {
			versionUpgrade(CityguidePrefs.lastVersion, 1, CityguidePrefs.lastVersion == null)
		}

		CityguidePrefs.setLastVersion()
	}

	fun versionUpgrade(oldVersionCode: Int?, newVersionCode: Int, isFirstRun: Boolean) {
	}

	/**
	 * Holds the result of the enqueue; while it is non-null, later calls on this instance do not
	 * enqueue again.
	 */
	var messageOperation: Operation? = null

	fun showSimpleMsg(title: String, message: String) {
		val intent = Intent(this, MainActivity::class.java).apply {
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			putExtra(DEEPLINK_ITEM_TITLE, title)
			putExtra(DEEPLINK_ITEM_BODY, message)
		}
		startActivity(intent)
	}

	fun registerMessageWorker() {
		Timber.i("Registering silent update(${messageOperation == null})")
		// The planned-update time is saved on every call, even when nothing is enqueued.
		CityguidePrefs.setLastPlannedUpdate()
		if (messageOperation == null) {
			val messageWorkerRequestBuilder = PeriodicWorkRequest.Builder(MessagesWorker::class.java, 24, TimeUnit.HOURS)
					.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
					.addTag("messageWorker")

			// A unique name with REPLACE means each enqueue replaces any existing "messageWorker"
			// schedule, so registering on every launch still leaves a single periodic job. That
			// job runs every 24 hours and only with a connected network.
			messageOperation = WorkManager.getInstance().enqueueUniquePeriodicWork("messageWorker", ExistingPeriodicWorkPolicy.REPLACE, messageWorkerRequestBuilder.build())
		}
	}

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)
		// Installed after super.attachBaseContext so that the base context is already attached.
		MultiDex.install(this)
	}
}
