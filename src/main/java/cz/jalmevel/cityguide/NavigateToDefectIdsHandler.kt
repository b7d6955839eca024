/*
 * Once push-service ids arrive, fetches the ticket list for that user id, leaves the splash
 * screen, and opens the defect matching the stored guid, or shows a short failure toast when
 * toDefect gives null.
 */
package cz.jalmevel.cityguide

import android.widget.Toast

import androidx.lifecycle.Observer

import com.onesignal.OneSignal

import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.toDefect

class NavigateToDefectIdsHandler(private val activity: MainActivity, private val guid: Long) :
    OneSignal.IdsAvailableHandler {

    override fun idsAvailable(userId: String, registrationId: String?) {

        CityguideClient.instance.import(c.ticketListUrl + "?userId=" + userId)
            .observe(activity, Observer {
            activity.transformFromSplash()

            it.toDefect(guid)?.let { defect ->
                activity.navigator.navigateToDefect2(defect)
            } ?: Toast.makeText(
                activity,
                activity.getString(R.string.load_defect_failed),
                Toast.LENGTH_SHORT
            ).show()
        })
    }
}
