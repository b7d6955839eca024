/*
 * Provides the app-or-browser launch that the link classes' openOn calls; Java sees it on class
 * LinkBaseKt.
 */
@file:JvmName("LinkBaseKt")

package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens [appPath] in the app [packageName] if it is installed, otherwise opens [webPath].
 */
fun LinkBase.handleIntent(activity: Activity, packageName: String, appPath: String, webPath: String) {
    try {
        // Throws if the app is missing, jumping to the web fallback.
        activity.packageManager.getPackageInfo(packageName, 0)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(appPath)
        intent.setPackage(packageName)
        activity.startActivity(intent)
    } catch (ignored: Exception) {
        ignored.printStackTrace()
        // The web intent names no package; if it also fails, the error is only logged.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webPath)))
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }


    }
}
