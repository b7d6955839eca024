/*
 * Adds a prefix label in front of the parent text widget's content, with its font, colour and text
 * taken from optional properties. HTML handling is forced on by overriding forceHtml.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor

class BlockListItemWidget() : TextWidgetWithChromeTab() {

    var prefixText: String? = null

    var prefixColorRes: Int? = null
    var prefixFontRes: Int? = null

    override var forceHtml: Boolean = true

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // The parent binding runs first, and the prefix styling is applied on top of it.
        super.bind(holder)

        val rootView = holder.itemView

        // The font and colour are only applied when set, so otherwise the view keeps whatever it
        // already had.
        prefixFontRes?.let { fontRes ->
            rootView.findViewById<TextView>(R.id.prefixTextView).typeface =
                    ResourcesCompat.getFont(rootView.context, fontRes)
        }
        // This fixed right padding separates the prefix from the body text.
        rootView.findViewById<TextView>(R.id.prefixTextView).setPadding(0, 0, 16.dp, 0)

        prefixColorRes?.let { prefixColor ->
            rootView.findViewById<TextView>(R.id.prefixTextView)
                    .setTextColor(getETColor(getAppContext(), prefixColor))
        }

        // A null prefixText leaves the label empty.
        rootView.findViewById<TextView>(R.id.prefixTextView).setText(prefixText)
    }

}
