/*
 * Opens a Twitter user via handleIntent, trying the app first and the browser second.
 */
package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

class TwitterUserLink(var userId: String) :
    LinkBase {

    companion object {
        val appPath = "twitter://user?screen_name=%s"
        val webPath = "https://twitter.com/%s"
        val packageName = "com.twitter.android"

        val Factory by lazy { TwitterUserParser() }
    }


    override fun openOn(activity: Activity) {
        handleIntent(activity, packageName, appPath.format(userId), webPath.format(userId))
    }
}
