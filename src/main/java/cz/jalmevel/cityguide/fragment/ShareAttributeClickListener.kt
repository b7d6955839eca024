/*
 * On click, shares the attribute's value as plain text through the system chooser, started from
 * the detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class ShareAttributeClickListener(
        private val attribute: Attribute,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // createChooser makes Android show the app picker each time instead of a default share
        // target; its title is a fixed literal, not a string resource.
        fragment.startActivity(Intent.createChooser(Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // A null value puts a null EXTRA_TEXT into the intent.
            putExtra(Intent.EXTRA_TEXT, attribute.value)
        }, "Sdílet pomocí"))
    }
}
