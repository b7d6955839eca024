/*
 * Shows the import source URL in the splash debug text view whenever the observed value changes,
 * using the importer's default URL when the value is null or blank. The view update is posted to
 * the UI thread.
 */
package cz.jalmevel.cityguide

import android.widget.TextView

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.visible

class ShowSourceUrlObserver(private val activity: MainActivity, private val importer: CityguidePreparatorRepository) :
    Observer<String> {
    override fun onChanged(it: String?) {
        val importUrl = if (it.isNullOrBlank()) importer.defaultUrl else it
        activity.runOnUiThread {
            visible(activity.findViewById<TextView>(R.id.textSplashDebug), true)
            activity.findViewById<TextView>(R.id.textSplashDebug).text = importUrl
        }
    }
}
