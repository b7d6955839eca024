/*
 * Handles link taps in a TextWidgetWithChromeTab, routing on the URL prefix. tel: links start a
 * call intent and mailto: links an email intent. Paths starting with "/" are appended to
 * c.defaultRootUrl, and anything else opens unchanged, both in a Chrome tab tinted with the
 * widget's toolbar color. Every path returns true, marking the tap as handled.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

internal class TextLinkOpener(private val tab: TextWidgetWithChromeTab) : Function2<String, Int, Boolean> {
    public override fun invoke(url: String, modifiers: Int): Boolean {
        try {
            if (url.startsWith("tel:")) {
                try {
                    // The prefix is stripped, so "tel:123456" passes "123456" to the call intent.
                    val chars = url.substring("tel:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(chars))
                    return true
                } catch (e: Throwable) {
                    // A failing toast here falls through to the generic failure message
                    Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    // Everything after the prefix is passed on, including any query part such as
                    // "?subject=…".
                    val email = url.substring("mailto:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(email))
                    return true
                } catch (e: Exception) {
                }
                return true
            } else if (url.startsWith("/")) {
                // For example, "/about" becomes c.defaultRootUrl followed by "/about".
                val defaultRootUrl = c.defaultRootUrl + url
                ChromeTabUtils.launch(defaultRootUrl, tab.toolbarColor);
                return true
            } else {
                ChromeTabUtils.launch(url, tab.toolbarColor);
                return true
            }
        } catch (e: Throwable) {
            return showOpenFailure()
        }
    }
    
    /**
     * Returns true so that a failed open still counts as handled.
     */
    private fun showOpenFailure(): Boolean {
        Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()
        return true
    }
}
