package cz.jalmevel.cityguide.utils

/**
 * JSON value of a GEOFEONCING_NOTIFICATION attribute: the circle (center as [latitude, longitude],
 * radius in metres) that notifies about its item, and the least time between two notifications.
 */
data class GeofenceNotif(
    val center: List<Double>? = null,
    val radius: Double? = null,
    val minDelay: Long? = null
)
