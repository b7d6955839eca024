/*
 * Click handler that hands a fixed URL, the section colour and the activity to
 * ChromeTabUtils.launch.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.et_kutils.ChromeTabUtils

/**
 * The URL is fixed at construction, so every click launches the same link.
 */
internal class OnlineLinkClickListener(
    private val fragment: DetailFragment,
    private val url: String,
    private val activity: FragmentActivity
):View.OnClickListener{

    override fun onClick(v: View?) {
        // Opens the link directly, without the special scheme handling used elsewhere.
        ChromeTabUtils.launch(url, fragment.sectionColor, activity)
    }
}
