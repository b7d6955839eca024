/*
 * Supplies the string-set read for the preference LiveData base class, which calls it when it
 * becomes active and whenever the watched key changes.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences

/**
 * Wrapper for managing Set<String> values inside SharedPreferences.
 */
class SharedPreferenceStringSetLiveData(prefs: SharedPreferences, key: String, defValue: Set<String>?)
    : SharedPreferenceLiveData<Set<String>?>(prefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Set<String>?): Set<String>? {
        return sharedPrefs.getStringSet(key, defValue)
    }
}
