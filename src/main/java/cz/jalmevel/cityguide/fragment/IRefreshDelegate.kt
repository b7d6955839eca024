/*
 * Parameterless callback; the implementer decides what to reload when it fires.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Told by a dialog (e.g. RatingDialogFragment) that its data was sent, so the caller reloads what it shows.
 */
interface IRefreshDelegate {
    fun refresh()
}
