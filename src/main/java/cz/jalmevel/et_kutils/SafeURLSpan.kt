/*
 * A URLSpan whose click first offers the URL and toolbarColor to the optional fnc, which ends the
 * handling by returning true. Otherwise, tel: and mailto: links go to phone and email intents with
 * the prefix removed, and any other URL opens through ChromeTabUtils.
 */
package cz.jalmevel.et_kutils

import android.text.style.URLSpan
import android.view.View
import android.widget.Toast

class SafeURLSpan(url: String, val toolbarColor: Int, val fnc: (String.(Int)->Boolean)? = null): URLSpan(url) {

    override fun onClick(widget: View) {
        try {
            if (fnc != null) {
                if (fnc.invoke(url, toolbarColor)) return
            }
            if (url.startsWith("tel:")) {
                try {
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(url.substring("tel:".length)))
                } catch (e: Throwable) {
                    val toast = Toast.makeText(appContext, appContext.getString(R.string.invalid_number_kutils), Toast.LENGTH_SHORT)
                    toast.show()
                }

                return
            }
            else if (url.startsWith("mailto:")) {
                try {
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(url.substring("mailto:".length)))
                } catch (_: Exception) { }
                return
            }

            ChromeTabUtils.launch(url, toolbarColor)
            return

        } catch (_: Throwable) { }

        // This is reached only when something outside the inner tel: and mailto: handlers threw,
        // such as fnc or the tab launch, because every successful path returns earlier.
        val toast = Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target_kutils), Toast.LENGTH_SHORT)
        toast.show()
    }
}
