/*
 * Wraps a Mapbox style URL or uri, with street and satellite presets.
 */
package cz.jalmevel.cityguide.config

data class EtMapboxStyle(val style: String? = null, val uri: String? = null) {
    companion object {
        val street = EtMapboxStyle("mapbox://styles/mapbox/streets-v11")
        val satellite = EtMapboxStyle("mapbox://styles/mapbox/satellite-v9")
    }
}
