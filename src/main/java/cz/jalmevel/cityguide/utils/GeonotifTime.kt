package cz.jalmevel.cityguide.utils

/**
 * When the geofencing notification of the item guid was last shown (epoch ms).
 */
data class GeonotifTime(
    val guid: Long,
    var shownTime: Long
)
