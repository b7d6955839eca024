/*
 * Callback interface for the developer dialog.
 */
package cz.jalmevel.et_kutils.fragments

/**
 * Hears from DevDialogFragment when dev mode is switched and when the developer settings are
 * saved.
 */
interface IDevModeDelegate {
    /** The developer settings were stored; the app should start again to use them. */
    fun devModeSaved()

    /**
     * Receives the new dev mode state after it is switched.
     */
    fun devModeChanged(devMode: Boolean)
}
