/*
 * Boolean variant of SharedPreferenceLiveData. The base class reads the key through
 * getValueFromPreferences, which here calls getBoolean with the given default.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences

/**
 * Wrapper for managing Boolean values inside SharedPreferences.
 */
class SharedPreferenceBooleanLiveData(prefs: SharedPreferences, key: String, defValue: Boolean)
    : SharedPreferenceLiveData<Boolean>(prefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Boolean): Boolean {
        return sharedPrefs.getBoolean(key, defValue)
    }
}
