/*
 * Stores, for each section, the set of filter names the user has turned off, under the key
 * "<sectionGuid>_unselected" in one shared preferences file. setFilter reads that set, edits a
 * copy and writes it back, and unSelectedFiltersLiveData watches the same key.
 */
package cz.jalmevel.cityguide.viewModel

import android.content.Context
import android.content.SharedPreferences
import cz.jalmevel.cityguide.utils.SharedPreferenceLiveData
import cz.jalmevel.cityguide.utils.SharedPreferenceStringSetLiveData
import cz.jalmevel.et_kutils.appContext

class NewFilterPrefs(val sectionGuid: Long) {
  companion object {
    val PREFS_FILENAME = "cz.Cpzp.zdravivmobilu.NEW_FILTER"
    val prefs: SharedPreferences by lazy {
      appContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    }
  }

  val unselectedFilters: Set<String>?
    get() = prefs.getStringSet("${sectionGuid}_unselected", null)

  fun setFilter(filter: String, selected: Boolean) {
    // Android forbids changing the set getStringSet returns, so edit a copy; no stored set starts
    // empty.
    val filters = unselectedFilters?.toMutableSet() ?: mutableSetOf()

    if (!selected) {
      filters.add(filter)
    } else {
      filters.remove(filter)
    }

    prefs.edit().putStringSet("${sectionGuid}_unselected", filters).apply()
  }

  /**
   * Each read builds a new LiveData object.
   */
  val unSelectedFiltersLiveData: SharedPreferenceLiveData<Set<String>?>
    get() = SharedPreferenceStringSetLiveData(prefs, "${sectionGuid}_unselected", null)

}
