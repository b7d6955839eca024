/*
 * Invoked with an error code and message, it first imports and stores pending stack URLs, then
 * reports the error, then shows the tutorial or builds the dashboard and opens the item given by
 * guid, item type or url, and finally asks for geofencing location permission and handles promo.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AppInitCallback(
    private val activity: MainActivity,
    private val guid: Long?,
    private val itemType: Int?,
    private val url: String?
) : (Int?, String?) -> Unit {
    override fun invoke(errorCode: Int?, errorMsg: String?) {
        // download pending stack URLs, skipping failed ones, and store the responses
        runBlocking {
            val list = mutableListOf<CityguidePreparatorResponse>()
            for (it in App.database.controlDao().getNewStackUrls()) {
                try {
                    list.add(CityguideClient.instance.importSync(it))
                } catch (e: Exception) {
                }
            }

            withContext(Dispatchers.IO) {
                for (it in list) {
                    CityguidePreparatorRepository().saveResponseToDB(it)
                }
            }
        }

        activity.handleXmlError(errorCode, errorMsg)

        if (CityguidePrefs.tutorialShown || c.onBoardingPages == null) {
            if (!activity.navigator.isDashboardAdded()) {
                activity.initDashboard()
            }

            // A null or non-positive guid falls through to the url, and if the url is also null or
            // empty nothing is opened.
            if (guid != null && guid > 0) {
                // item type 7 is a defect
                if (itemType == 7) {
                    activity.navigateToDefect(guid)
                } else {
                    // observeOnce takes a single result: a section found for the guid opens as a
                    // section, while a null result opens the guid as a detail.
                    db.sectionDao().loadBriefByGuid(guid).observeOnce(Observer {
                        if (it != null) {
                            activity.navigateToSection(it)
                        } else {
                            activity.navigateToDetail(guid)
                        }
                    })
                }
            } else if (!url.isNullOrEmpty()) {
                activity.navigateToDetail(url = url)
            }
        } else {
            activity.initTutorial()
        }

        activity.requestLocationPermissionForGeofencing()
        activity.handlePromo()

        activity.dbImpoted = false
    }
}
