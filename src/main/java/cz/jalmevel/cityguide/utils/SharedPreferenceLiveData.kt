package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences

import androidx.lifecycle.LiveData

/**
 * Wrapper around SharedPreferences for listening on specific key changes. It combines access
 * and changes to one object. Even if the context is not active the value may be changed, however
 * changes are not sent.
 */
abstract class SharedPreferenceLiveData<T>(var sharedPrefs: SharedPreferences, var key: String, var defValue: T) : LiveData<T>() {

    /**
     * Subclasses read the typed value here; it is called on activation and on every matching key
     * change.
     */
    abstract fun getValueFromPreferences(key: String, defValue: T): T
    /**
     * SharedPreferences fires this for every key, so only changes to this instance's key update
     * the value.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (this.key == key) {
            value = getValueFromPreferences(key, defValue)
        }
    }

    override fun onActive() {
        super.onActive()
        // Reading before registering means observers get the current value at once, even if it
        // changed while inactive.
        value = getValueFromPreferences(key, defValue)
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onInactive() {
        // Unregistering while inactive means changes made in that time are not delivered; onActive
        // reloads the value instead.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onInactive()
    }

    fun getBooleanLiveData(key: String, defaultValue: Boolean): SharedPreferenceLiveData<Boolean> {
        return SharedPreferenceBooleanLiveData(sharedPrefs, key, defaultValue)
    }

    fun getStringLiveData(key: String, defaultValue: String? = null): SharedPreferenceLiveData<String> {
        return SharedPreferenceStringLiveData(sharedPrefs, key, defaultValue)
    }

    fun getStringSetLiveData(key: String, defaultValue: Set<String>? = null): SharedPreferenceLiveData<Set<String>?> {
        return SharedPreferenceStringSetLiveData(sharedPrefs, key, defaultValue)
    }
}
