/*
 * Keeps a subclass's fields in step with Firebase Remote Config by reflection. updateSync
 * registers each eligible field's current value as a default under the field's name. It then
 * fetches and activates before handing control to reassignVars, which reads each key back and
 * converts it to the field's type. Fields that fail to convert, or whose type is not handled, keep
 * their value.
 */
package cz.jalmevel.cityguide.config

import android.graphics.Color
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

open class BaseConfig {

    /**
     * Suspends until the fetch chain finishes and resumes once: false when the fetch fails,
     * otherwise the activate task's success flag.
     */
    suspend fun updateSync(): Boolean {
        return suspendCoroutine { cont ->

            val hm = HashMap<String, Any>()
            // this.javaClass is the runtime subclass, and declaredFields excludes inherited
            // fields, so only that class's own fields become defaults.
            for (f in this.javaClass.declaredFields) {
                // reassignVars makes the same two skips, so the default keys and the rewritten
                // fields are the same set.
                if (f.name.startsWith("$")) continue
                if (f.name.equals("serialVersionUID")) continue
                f.isAccessible = true
                hm[f.name] = f.get(this)
            }

            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12))
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)

            //set defaults from the declared fields of Config.kt
            remoteConfig.setDefaultsAsync(hm)


            // A cache expiration of 0 goes to the server on every call instead of honouring the
            // 12-hour interval set above.
            remoteConfig.fetch(0).addOnCompleteListener {
                var ret = false
                if (it.isSuccessful) {
                    // The fields are reassigned only after the activate task has completed.
                    remoteConfig.activate().addOnCompleteListener { act ->
                        //assign the fetched values to the attributes of Config.kt
                        reassignVars(remoteConfig)
                        // reassignVars runs even when activation failed; the Boolean only reports
                        // it.
                        cont.resume(act.isSuccessful)
                    }
                    return@addOnCompleteListener
                }
                cont.resume(ret)
            }
        }
    }

    /**
     * updates vars from [">[FirebaseRemoteConfig]"](https://firebase.google.com/docs/remote-config).
     * This method is called in [updateSync] after the fetch has finished successfully.
     *
     * @param remoteConfig
     */
    internal fun reassignVars(remoteConfig: FirebaseRemoteConfig) {
        for (f in this.javaClass.getDeclaredFields()) {
            if (f.name.startsWith("$")) continue
            if (f.name.equals("serialVersionUID")) continue
            var value: Any? = null
            try {
            // Matches on the JVM type name, so Kotlin Boolean, Long and Double fields show up as
            // primitives; an Int field matches no branch and keeps its value.
            when (f.type.name) {
                "java.lang.String" -> value = remoteConfig.getString(f.name)
                "boolean" -> value = remoteConfig.getBoolean(f.name)
                "long" -> value = remoteConfig.getLong(f.name)
                "double" -> value = remoteConfig.getDouble(f.name)
                "cz.jalmevel.cityguide.config.DefectCategories" -> value =
                    getListDefectsCategories(remoteConfig.getString(f.name))
                "cz.jalmevel.cityguide.config.EtColor" -> value =
                    EtColor(Color.parseColor(remoteConfig.getString(f.name)))
                "cz.jalmevel.cityguide.config.Example" -> value =
                    getExample(remoteConfig.getString(f.name))
            }
            } catch (e: Exception) {
                // Malformed JSON or an unparsable color such as "red-ish" ends here and leaves the
                // field unchanged.
                value = null
            }
            f.isAccessible = true
            if (value != null) {
                f[this] = value
            }
        }
    }

    private fun getListDefectsCategories(json: String): DefectCategories {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val listMyData = Types.newParameterizedType(List::class.java, DefectCategory::class.java)
        val adapter: JsonAdapter<List<DefectCategory?>> = moshi.adapter(listMyData)
        // Moshi returns null only for a JSON null literal, which becomes an empty list; other
        // invalid input throws and is caught in reassignVars.
        return DefectCategories(adapter.fromJson(json) ?: mutableListOf())//if json is null, just empty list
    }

    private fun getExample(json: String): Example {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(Example::class.java)
        return adapter.fromJson(json) ?: Example(1,"x")
    }
}
