/*
 * Checks each incoming OneSignal notification and returns true, which keeps OneSignal from
 * displaying it, only when the referenced item is already marked as opened.
 */
package cz.jalmevel.cityguide

import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult
import cz.jalmevel.cityguide.utils.CityguidePrefs

class CityguideNotificationExtenderService : NotificationExtenderService() {
	override fun onNotificationProcessing(notification: OSNotificationReceivedResult?): Boolean {
		val data = notification?.payload?.additionalData
		if (data != null) {
			val guid: Long? = try {
				data.optString("guid", null)?.toLong()
			} catch (e: Exception) {
				null
			}

			val itemType = data.optInt("itemType", -1)
			// A notification with an explicit itemType is always displayed.
			if (itemType != -1) {
				return false
			}

			// Without a numeric guid, the guid is looked up by url in the database. If that fails,
			// it stays null and isItemOpened receives null.
			var guidHelper = guid
			if (guidHelper == null) {
				val url: String? = data.optString("url", null)
				if (url != null) {
					try {
						guidHelper = getDB().itemDao().loadItemGuid(url)
					} catch (e: Exception) {
					}

				}
			}

			return CityguidePrefs.isItemOpened(guidHelper)
		}

		return false
	}
}
