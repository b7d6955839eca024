/*
 * Parameterless callback, so which switch changed is not passed along.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Told by SettingsLocalizedNotifDialogFragment after each location switch is toggled.
 */
interface ISettingsLocalizedNotifDialogFragment {
    fun change()
}
