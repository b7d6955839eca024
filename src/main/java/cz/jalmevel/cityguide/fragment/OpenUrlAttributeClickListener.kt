/*
 * On click, opens the attribute's value as a URL in a Chrome custom tab tinted with the detail
 * fragment's section colour.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class OpenUrlAttributeClickListener(
        private val attribute: Attribute,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The raw value is used with no absolutizing; !! throws if it is null, and requireActivity
        // throws if the fragment is detached.
        ChromeTabUtils.launch(attribute.value!!, fragment.sectionColor, fragment.requireActivity())
    }
}
