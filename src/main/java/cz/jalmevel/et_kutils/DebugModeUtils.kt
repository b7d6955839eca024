/*
 * Stores one debug-mode flag in a private SharedPreferences file whose name is the package name
 * plus a suffix; the getter returns false until the setter has run.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Context.MODE_PRIVATE

@Deprecated("Use DevPrefs.getDevMode() and DevPrefs.setDevMode() instead")
object DebugModeUtils {

	val PREFS_SUFFIX = ".DEBUG_MODE"
	val DEBUG_MODE = "debug_mode"

	fun setDebugMode(value: Boolean, context: Context = appContext) {
		// The setter and getter build the same file name, so a value written here is read back by
		// getDebugMode.
		val prefs = context.getSharedPreferences(context.packageName + PREFS_SUFFIX, MODE_PRIVATE)
		prefs.edit().putBoolean(DEBUG_MODE, value).apply()
	}

	fun getDebugMode(context: Context = appContext): Boolean {
		val prefs = context.getSharedPreferences(context.packageName + PREFS_SUFFIX, MODE_PRIVATE)
		return prefs.getBoolean(DEBUG_MODE, false)
	}

}
