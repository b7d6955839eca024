/*
 * Keeps developer switches as booleans in a private SharedPreferences file and reads the app's
 * BuildConfig DEBUG flag by reflection. Generic getters and setters take one of the key constants,
 * while the dev-mode methods and properties use the DEV_MODE key. The debug checks combine the
 * stored flags with the build flag, so in a debug build they report true whatever is stored.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.core.content.edit
import java.lang.reflect.Field

class DevPrefs {
    companion object {
        /**
         * The file is opened on first access, so appContext must be usable by then.
         */
        val prefs: SharedPreferences by lazy { appContext.getSharedPreferences(appContext.packageName + ".DEV_PREFS", MODE_PRIVATE) }
        const val DEV_MODE = "DEV_MODE"
        const val LEAK_CANARY = "LEAK_CANARY"
        const val FLIPPER = "FLIPPER"
        const val CHUCKER = "CHUCKER"

        fun getBoolean(`const`: String): Boolean {
            return prefs.getBoolean(`const`, false)
        }

        /**
         * In a debug build this returns true without reading the stored value.
         */
        fun getBooleanReturnTrueIfDebug(`const`: String): Boolean {
            return if (getDebugMode())
                true
            else
                prefs.getBoolean(`const`, false)
        }

        fun setBoolean(`const`: String, value: Boolean) {
            prefs.edit {
                putBoolean(`const`, value)
            }
        }

        /**
         * For a package like "com.example.app.debug" this loads "com.example.app.BuildConfig".
         * Every ".debug" in the name is removed. A missing class, a missing field or a blocked
         * access prints the stack trace and returns null.
         */
        private fun getBuildConfigValue(context: Context, fieldName: String): Any? {
            try {
                context.packageCodePath
                // BuildConfig lives in the base package, without the debug suffix
                val clazz: Class<*> = Class.forName(
                    context.packageName.replace(".debug", "") + ".BuildConfig"
                )
                val field: Field = clazz.getField(fieldName)
                // Passing null reads the static field.
                return field.get(null)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            return null
        }

        fun getDevMode(): Boolean {
            return prefs.getBoolean(DEV_MODE, false)
        }

        fun setDevMode(value: Boolean) {
            prefs.edit {
                // This literal equals DEV_MODE, so getDevMode reads the value written here.
                putBoolean("DEV_MODE", value)
            }
        }

        fun getDebugMode(): Boolean {
            // A null or non-Boolean result gives false.
            return getBuildConfigValue(appContext, "DEBUG") as? Boolean ?: false
        }

        /**
         * Property form of [getDevMode] and [setDevMode].
         */
        var devMode: Boolean
            /**
             * Without the JvmName names, these accessors would take the JVM names getDevMode and
             * setDevMode and clash with the functions above.
             */
            @JvmName("devModeGet") get() = getDevMode()
            @JvmName("devModeSet") set(value) = setDevMode(value)

        /**
         * Property form of [getDebugMode].
         */
        val debugMode: Boolean
            @JvmName("debugModeGet") get() = getDebugMode()

        /**
         * The stored flag is read only when the build is not a debug build.
         */
        fun isDevOrDebug(): Boolean {
            return getDebugMode() || getDevMode()
        }
    }
}
