/*
 * Listener with a single callback, implemented by the app.
 */
package cz.jalmevel.et_kutils

/**
 * Told by [ShakeReportUtil] when a report has been handed to the mail chooser.
 */
interface IShakeReportUtilDelegate {
    fun report()
}
