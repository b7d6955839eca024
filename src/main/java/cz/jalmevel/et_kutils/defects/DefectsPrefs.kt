/*
 * Persists defects in the default shared preferences. The whole list of incomplete defects is kept
 * as one JSON string under a single key, converted by DefectConvertors, and each thumbnail path
 * has its own key built from a prefix and the defect id. Every change reads the full list, edits
 * it in memory and writes it all back.
 */
package cz.jalmevel.et_kutils.defects

import android.content.SharedPreferences
import android.preference.PreferenceManager

import cz.jalmevel.et_kutils.appContext

class DefectsPrefs {
    companion object {
        private const val INCOMPLETE_DEFECTS = "INCOMPLETE_DEFECTS"
        private const val DEFECT_THUMBNAIL_PREFIX = "DEFECT_THUMBNAIL_"


        /**
         * Created on first use, so appContext must be ready before any method here runs.
         */
        val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(appContext) }

        // replaces a stored defect with the same id, otherwise appends it
        fun addUnCompleteDefect(defect: Defect) {
            // With nothing stored it starts from an empty list, so the first defect added becomes
            // the only entry.
            var defs = getInCompleteDefects() ?: arrayListOf()

            (defs as? ArrayList<Defect>)?.find { it.id == defect.id }?.let {
                (defs as? ArrayList<Defect>)?.set(defs.indexOf(it), defect)
            }
                ?: (defs as ArrayList<Defect>).add(defect)
            defs?.let { setInCompleteDefects(it) }
        }

        fun deleteInCompleteDefects(defect: Defect) {
            val defects = getInCompleteDefects()?.toMutableList() ?: mutableListOf()
            // Removes every entry with the same id, and writes the list back even when nothing
            // matched.
            defects.removeAll { it.id == defect.id }
            setInCompleteDefects(defects)
        }

        fun setInCompleteDefects(defects: List<Defect>) {
            with(prefs.edit()) {
                putString(INCOMPLETE_DEFECTS, DefectConvertors().defectsToJson(defects))
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                apply()
            }
        }

        fun getInCompleteDefects(): List<Defect>? {
            return DefectConvertors().defectsFromJson(
                prefs.getString(
                    INCOMPLETE_DEFECTS,
                    null
                )
            )
        }


        /**
         * Example: guid 42 reads the key DEFECT_THUMBNAIL_42; null means no path was saved for it.
         */
        fun getThumbnailForDefect(guid: Long): String? {
            return prefs.getString(DEFECT_THUMBNAIL_PREFIX + guid, null)
        }

        fun saveThumbnailForDefect(guid: Long, thumbnailPath: String) {
            with(prefs.edit()) {
                putString(DEFECT_THUMBNAIL_PREFIX + guid, thumbnailPath)
                apply()
            }
        }
    }
}
