/*
 * Opens a Facebook group: openOn puts groupId into the app URI and web URL, and handleIntent picks
 * one to launch.
 */
package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

class FacebookGroupLink(var groupId: String) :
    LinkBase {

    companion object {
        val appPath = "fb://group/%s"
        val webPath = "https://www.facebook.com/%s"
        val packageName = "com.facebook.katana"

        /**
         * Built once on first access.
         */
        val Factory by lazy { FacebookGroupParser() }
    }


    override fun openOn(activity: Activity) {
        handleIntent(activity, packageName, appPath.format(groupId), webPath.format(groupId))
    }
}
