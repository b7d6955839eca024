/*
 * Opens an Instagram profile via handleIntent, trying the app first and the browser second.
 */
package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

class InstagramProfileLink(var profileId: String) :
    LinkBase {

    companion object {
        /**
         * An http URL, not a custom scheme; setPackage in handleIntent routes it to the app.
         */
        val appPath = "http://instagram.com/_u/%s"
        val webPath = "https://instagram.com/%s"
        val packageName = "com.instagram.android"

        val Factory by lazy { InstagramProfileParser() }
    }


    override fun openOn(activity: Activity) {
        handleIntent(activity, packageName, appPath.format(profileId), webPath.format(profileId))
    }
}
