/*
 * Starts the map intent built by IntentUtils.showOnMap for the given coordinates, with an empty
 * string as the third argument.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext

internal object ShowOnMapFunction : Function2<Double, Double, Unit> {
    override fun invoke(lan: Double, lon: Double) {
        appContext.startActivity(IntentUtils.showOnMap(lan, lon, ""))
    }
}
