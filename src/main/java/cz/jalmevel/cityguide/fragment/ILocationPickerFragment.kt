/*
 * Picker-to-parent callbacks; the picked latitude and longitude arrive as nullable doubles.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Parent of a LocationPickerFragment: gets the picked position, or back when the picker closes.
 */
interface ILocationPickerFragment {
    fun locationPicked(lat: Double?, lon: Double?)

    fun back()
}
