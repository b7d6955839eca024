/*
 * Opens a YouTube channel via handleIntent, trying the app first and the browser second.
 */
package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

class YoutubeChannelLink(
    var channelId: String
) :
    LinkBase {

    companion object {
        /**
         * Same as webPath; only the first attempt is pinned to the YouTube package.
         */
        val appPath = "https://www.youtube.com/channel/%s"
        val webPath = "https://www.youtube.com/channel/%s"
        val packageName = "com.google.android.youtube"

        val Factory by lazy { YoutubeChannelParser() }
    }


    override fun openOn(activity: Activity) {
        handleIntent(activity, packageName, appPath.format(channelId), webPath.format(channelId))
    }
}
