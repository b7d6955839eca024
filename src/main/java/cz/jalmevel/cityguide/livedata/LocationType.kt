/*
 * Two-value tag attached to locations to mark their source.
 */
package cz.jalmevel.cityguide.livedata

/**
 * Where a location from LocationLiveData comes from: a fresh fix (REGULAR) or the last known one
 * the provider had cached (LAST).
 */
enum class LocationType {
    REGULAR,
    LAST
}
