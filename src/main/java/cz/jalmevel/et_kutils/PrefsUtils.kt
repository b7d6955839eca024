package cz.jalmevel.et_kutils

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences

/**
 * Private preferences of this library, in a file named after the app's package (like
 * [DevPrefs]); [appContext] must be set.
 */
fun createPrefs(): SharedPreferences =
    appContext.getSharedPreferences(appContext.packageName + ".ET_KUTILS_PREFS", MODE_PRIVATE)
