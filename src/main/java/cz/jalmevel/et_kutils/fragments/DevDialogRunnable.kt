/*
 * Builds the callback that runs after the developer dialog saves.
 */
package cz.jalmevel.et_kutils.fragments

/**
 * Runs after DevDialogFragment has stored the developer settings and closed: tells its delegate.
 */
internal fun initDialogRunnable(fragment: DevDialogFragment): Runnable = Runnable {
    // Without a delegate nothing happens.
    fragment.devModeDelegate?.devModeSaved()
}
