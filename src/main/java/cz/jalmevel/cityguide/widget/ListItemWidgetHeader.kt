/*
 * Renders a section header row whose title, right-hand link label and link action come from its
 * properties. A divider shows on every header except one built with first = true, and the row
 * marks itself as a heading for accessibility.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import org.sufficientlysecure.htmltextview.HtmlTextView

class ListItemWidgetHeader(
        val first: Boolean = false,
        id: Long = -1
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

    override val viewLayoutId = R.layout.widget_listitem_header

    var text: String = ""
    var rightText: String = ""
    var rightClick: (() -> Unit)? = null

    override var accessibilityIsHeader: Boolean = true

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        with(holder.itemView) {
            findViewById<TextView>(R.id.showAll).text = rightText
            // Tapping does nothing while rightClick is null.
            findViewById<TextView>(R.id.showAll).setOnClickListener {
                rightClick?.invoke()
            }
            findViewById<HtmlTextView>(R.id.textView).text = text
            findViewById<View>(R.id.divider).visible(!first)
        }
    }
}
