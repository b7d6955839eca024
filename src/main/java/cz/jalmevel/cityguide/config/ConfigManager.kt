/*
 * Creates the app's Config by reflection. The class name comes from a string resource filled in
 * with the package name, and the class's public no-argument constructor is invoked.
 */
package cz.jalmevel.cityguide.config

import android.content.Context
import cz.jalmevel.cityguide.R

class ConfigManager {

    companion object {

        /**
         * Instantiates the [Config] class named by R.string.config_class_name
         * formatted with the package name (".debug" removed).
         *
         * @return [Config]
         */
        fun getConfigClass(ctx: Context) : Config{
            val p = "config_class_name"
            // Every ".debug" in the name is removed, so a debug package resolves the same class as
            // its release build.
            val classname: String = ctx.getString(R.string.config_class_name, ctx.packageName).replace(".debug","")
            return try {
                val cl = Class.forName(classname).getConstructor()
                cl.newInstance() as Config
            }catch (e: Exception){
                throw Exception("Class $classname doesn't exist. " +
                        "Check Context.packageName, R.string.$p and Config.kt class in clone.")
            }
        }
    }
}
