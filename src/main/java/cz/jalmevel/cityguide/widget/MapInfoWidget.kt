/*
 * Shows a plain title and a subtitle parsed as HTML, so markup in subtitle renders as styled text.
 */
package cz.jalmevel.cityguide.widget

import android.text.Html
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class MapInfoWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var title: String? = null
    var subtitle: String? = null

    override val viewLayoutId: Int = R.layout.widget_map_info

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView

        v.findViewById<TextView>(R.id.titleTextView).text = title
        // A null subtitle is parsed as an empty string, which gives an empty subtitle line.
        v.findViewById<TextView>(R.id.subtitleTextView).text = Html.fromHtml(subtitle ?: "")
    }

}
