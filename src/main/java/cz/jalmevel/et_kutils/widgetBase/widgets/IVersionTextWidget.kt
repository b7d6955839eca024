/*
 * Declares one callback asking the host to refresh its action bar.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * Told by VersionTextWidget when debug mode was switched, so the action bar can show it.
 */
interface IVersionTextWidget {
    fun refreshActionBarDebugColor()
}
