/*
 * Keeps one section's set of selected options in SharedPreferences under a key built from the
 * section guid and an optional postfix. It exposes that set as LiveData with defaults and writes
 * replacements back under the same key.
 */
package cz.jalmevel.cityguide.filters

import android.content.SharedPreferences
import cz.jalmevel.cityguide.utils.SharedPreferenceStringSetLiveData

open class FilterSharedPrefsHandler(sectionGuid: Long, customPostfix: String? = null, defaultValues: Set<String> = setOf()) {

    /**
     * For example, guid 42 gives 42_selected_options without a postfix, or 42_map_selected_options
     * with postfix map.
     */
    private val postfixWithUnderscore = if (customPostfix.isNullOrBlank()) "" else customPostfix + "_"

    private val sharedPrefs: SharedPreferences by lazy(sharedPrefsInit)
    private val keySelectedOption by lazy { "${sectionGuid}_${postfixWithUnderscore}selected_options" }

    val selectedLiveData by lazy { SharedPreferenceStringSetLiveData(sharedPrefs, keySelectedOption, defaultValues) }

    fun updateSelected(set: Set<String>) {
        val editor = sharedPrefs.edit()
        editor.putStringSet(keySelectedOption, set)
        // The apply call writes asynchronously; the LiveData reads the same key.
        editor.apply()
    }
}
