package cz.jalmevel.cityguide.model

/**
 * Where maps centre without a user position; shouldRequestLocation asks for the location
 * permission at start.
 */
data class DefaultLocation(val lat: Double, val lng: Double, val shouldRequestLocation: Boolean = false)
