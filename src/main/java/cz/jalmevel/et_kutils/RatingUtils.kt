/*
 * Decides when to show an app rating prompt from values kept in SharedPreferences: a run count, a
 * first-run timestamp and a show-again flag. addRun raises the count and records the first run
 * once, and shouldShowDialog compares these values with the given thresholds. setShowAgain can
 * switch the prompt off, and rateAppOnStore opens the store listing.
 */
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import java.util.Date

class RatingUtils {

    companion object {
        val prefs: SharedPreferences by lazy { createPrefs() }

        fun shouldShowDialog(afterDays: Int, afterRuns: Int, and: Boolean): Boolean {
            if (!this.showAgain) return false

            val runs = this.runs
            // If no first run has been recorded yet, the current date is used for the day check.
            val firstRun : Date? = this.firstRun ?: Date()

            // With and = true, both the run count and the day condition must hold; with false,
            // either one is enough. For example, afterRuns = 5 with runs = 5 gives true whatever
            // the dates.
            return if (and) {
                (runs >= afterRuns && firstRun!!.isBefore(Date(), afterDays))
            } else {
                (runs >= afterRuns) || firstRun!!.isBefore(Date(), afterDays)
            }
        }

        fun addRun() {
            // The new count is read from prefs first, so each call adds exactly one to the stored
            // value.
            prefs.edit {
                putInt("runs", runs + 1)
            }
            saveFirstRun()
        }

        val runs: Int
            get() {
                return prefs.getInt("runs", 0)
            }

        fun setShowAgain(show: Boolean) {
            prefs.edit {
                putBoolean("showRateDialogAgain", show)
            }
        }

        private val showAgain: Boolean
            get() {
                return prefs.getBoolean("showRateDialogAgain", true)
            }

        private fun saveFirstRun() {
            if (RatingUtils.firstRun == null) {
                prefs.edit {
                    putLong("firstRun", Date().addXdays(-4).time)
                }
            }
        }

        val firstRun: Date?
            get() {
                val timestamp = prefs.getLong("firstRun", -1)
                // -1 marks an unset value, which is read back as null.
                return if (timestamp == -1L) null else Date(timestamp)
            }

        fun rateAppOnStore(packageName: String = appContext.packageName) {
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                appContext.startActivity(goToMarket)
            }
            catch (e: ActivityNotFoundException) {
                // If no app handles the market URI, the same listing is opened as a web URL
                // instead.
                appContext.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
