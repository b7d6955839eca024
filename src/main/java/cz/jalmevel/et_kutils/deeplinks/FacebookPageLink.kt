package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

class FacebookPageLink(
    var pageId: String
) :
    LinkBase {

    companion object {
        val appPath = "fb://page/%s"
        val webPath = "https://www.facebook.com/%s"
        val packageName = "com.facebook.katana"

        /**
         * Built once on first access.
         */
        val Factory by lazy { FacebookPageParser() }
    }


    override fun openOn(activity: Activity) {
        handleIntent(activity, packageName, appPath.format(pageId), webPath.format(pageId))
    }
}
