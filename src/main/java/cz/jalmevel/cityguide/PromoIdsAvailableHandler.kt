/*
 * When push-service ids arrive, requests the promo for that user id; a successful response is
 * saved to the database, then its first item's detail opens. Other responses are ignored.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.Observer

import com.onesignal.OneSignal

import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoIdsAvailableHandler(private val activity: MainActivity) : OneSignal.IdsAvailableHandler {
    override fun idsAvailable(userId: String, registrationId: String?) {
        CityguideClient.instance.import(c.promoUrl + "?id=" + userId)
            .observe(activity, Observer { resp ->
                if (resp is ApiSuccessResponse) {
                    // Launched on Main so the navigation after the save runs on the UI thread;
                    // withContext suspends until the save completes.
                    GlobalScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.IO) {
                            CityguidePreparatorRepository().saveResponseToDB(resp.body)
                        }
                        // firstOrNull() gives null on an empty item list, so a successful response with no
                        // items opens nothing.
                        resp.body.entities?.item?.firstOrNull()?.let {
                            // Skips navigation if the activity is closing by the time the save
                            // finishes.
                            if (!activity.isFinishing) {
                                activity.navigateToDetail(it.guid)
                            }
                        }
                    }
                }
            })
    }
}
