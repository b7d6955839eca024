/*
 * Single callback; the new card arrives only as its handle id string.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Parent of a MplaCardPickerDialogFragment: gets the handle id of the card the user registered.
 */
interface MplaCardPickerDialogFragmentDelegate {
    fun cardCreated(handleId: String)
}
