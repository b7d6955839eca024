/*
 * Reads the app's version from BuildConfig and derives a database version label from an update url
 * using android.net.Uri.
 */
package cz.jalmevel.cityguide.utils

import android.net.Uri
import cz.jalmevel.cityguide.BuildConfig

/**
 * Versions of the app and of its content database, as shown in Settings and the developer dialog.
 */
object Platform {

    fun getAppVersionName(): String = BuildConfig.VERSION_NAME

    fun getAppVersionCode(): Int = BuildConfig.VERSION_CODE

    /**
     * The database version named by the update (diff) url: the value of its last query parameter,
     * e.g. ".../diff?version=20200101" gives "20200101"; without a query the last path segment;
     * otherwise the url itself.
     */
    fun getDatabaseVersionName(updateContentUrl: String): String {
        val uri = Uri.parse(updateContentUrl)
        // Only the last query parameter counts, so "?a=1&version=5" gives "5". A blank value falls
        // through to the path, so ".../v/7?version=" gives "7".
        return uri.queryParameterNames.lastOrNull()?.let { uri.getQueryParameter(it) }?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment
            ?: updateContentUrl
    }
}
