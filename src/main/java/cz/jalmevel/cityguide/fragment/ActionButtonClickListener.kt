/*
 * Opens the url of an action button on a detail. Each click parses it through SchemeHandler and
 * lets the fragment's current navigator handle special schemes; any other url goes to a browser
 * tab.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.et_kutils.ChromeTabUtils

internal class ActionButtonClickListener(
    private val fragment: DetailFragment,
    private val url: String,
    private val activity: FragmentActivity
):View.OnClickListener{

    override fun onClick(v: View?) {
        // Without a navigator the click does nothing, not even the custom tab.
        fragment.navigator?.also {
            // The parsed form is used only for the scheme check; the custom tab gets the url
            // exactly as given.
            val parsedUrl = SchemeHandler.parseUrl(url)
            // Special scheme links are handled in-app; any other link opens in a custom tab tinted
            // with the section color.
            if (!SchemeHandler.handleSpecials(parsedUrl, it)) {
                ChromeTabUtils.launch(url, fragment.sectionColor, activity)
            }
        }
    }
}
