/*
 * Handles a tapped link according to its prefix. tel: links go to IntentUtils.callPhoneNumber and
 * mailto: links go to IntentUtils.sendEmail. Anything else opens through ChromeTabUtils.launch
 * with the widget's toolbarColor. Every path returns true, so the link counts as handled even when
 * opening it fails, and failures are reported with short toasts.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

class UrlClickHandler(private val tab: TextWidgetWithChromeTab) : (String, Int) -> Boolean {
    override fun invoke(url: String, idx: Int): Boolean {
        try {
            if (url.startsWith("tel:")) {
                try {
                    // For "tel:123456", the number passed on is "123456".
                    val tel = url.substring("tel:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(tel))
                    return true
                } catch (ex: Throwable) {
                    try {
                        Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT)
                            .show()
                        return true
                    } catch (ignore: Throwable) {
                    }
                }
                // This line runs only when showing the invalid-number toast itself threw.
                return showFailedToast()
            }
            if (url.startsWith("mailto:")) {
                try {
                    val mail = url.substring("mailto:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(mail))
                } catch (ex: Exception) {
                }
                // Errors while starting the email intent are swallowed, and the link still counts
                // as handled.
                return true
            }
            // Relative links are resolved against the app's root URL
            if (url.startsWith("/")) {
                ChromeTabUtils.launch(c.defaultRootUrl + url, tab.toolbarColor)
                return true
            }
            ChromeTabUtils.launch(url, tab.toolbarColor)
        } catch (ex: Throwable) {
            // A throw anywhere else, including from ChromeTabUtils.launch, ends in the generic
            // failure toast.
            return showFailedToast()
        }
        return true
    }

    private fun showFailedToast(): Boolean {
        Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()

        return true
    }

}
