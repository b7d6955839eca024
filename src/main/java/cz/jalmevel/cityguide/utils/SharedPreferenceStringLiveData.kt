/*
 * String variant of SharedPreferenceLiveData. The base class reads the key through
 * getValueFromPreferences, which here calls getString.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences

/**
 * Wrapper for managing String values inside SharedPreferences. A missing key with no default
 * reads as an empty string.
 */
class SharedPreferenceStringLiveData(prefs: SharedPreferences, key: String, defValue: String?)
    : SharedPreferenceLiveData<String>(prefs, key, defValue ?: "") {
    override fun getValueFromPreferences(key: String, defValue: String): String {
        // getString is typed as nullable, so the elvis falls back to the default and keeps the
        // result a non-null String.
        return sharedPrefs.getString(key, defValue) ?: defValue
    }
}
