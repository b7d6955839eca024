/*
 * Opens an attribute's URL in a Chrome custom tab when invoked as a no-argument function rather
 * than as a view listener. The URL is the attribute's url passed through notBlank and
 * absolutizeUrlIfConfigured; in dev or debug builds a missing URL shows a message dialog instead.
 */
package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class OpenAttributeUrlAction(
        private val attribute: Attribute,
        private val thisApply: List<*>,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : () -> Unit {

    override fun invoke() {
        openUrl()
    }

    private fun openUrl() {
        val url = attribute.url.notBlank()?.absolutizeUrlIfConfigured()
        // Example: a null url in a non-dev, non-debug build fails both tests, so invoking has no
        // visible effect; in a dev build the same case shows the no-URL dialog.
        if (DevPrefs.isDevOrDebug() || url != null) {
            if (url != null) {
                // The tab colour comes from thisApply through etColor, not from the fragment's
                // section colour.
                ChromeTabUtils.launch(url, thisApply.etColor(R.color.primaryEtColor))
            } else {
                AlertDialog.Builder(fragment.requireActivity(), R.style.FilterDialogTheme).setMessage(appContext.getString(R.string.attribute_has_no_url)).create().show()
            }
        }
    }

}
