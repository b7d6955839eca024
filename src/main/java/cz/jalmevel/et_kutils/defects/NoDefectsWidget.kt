/*
 * Shows a placeholder row with a message and an optional tinted icon, filled from the text and
 * iconRes fields when bind runs. Unlike DefectWidget it takes no id and declares a weight of 1.
 */
package cz.jalmevel.et_kutils.defects

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class NoDefectsWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_no_defects
    var text: String? = null
    var iconRes: Int? = null
    override var weight: Int? = 1


    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.apply {
            itemView.apply {
                findViewById<TextView>(R.id.textView).text = text
                // When iconRes is set, the icon is made visible and getETDrawable builds its
                // drawable from that resource and the colorPrimary colour.
                iconRes?.let {
                    findViewById<ImageView>(R.id.imageAppCompatImageView).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<ImageView>(R.id.imageAppCompatImageView).apply {
                        setImageDrawable(appContext.getETDrawable(it, appContext.getETColor(R.color.colorPrimary)))
                    }
                } ?: run {
                    // Without an icon the view is GONE, so it takes no space in the layout.
                    findViewById<ImageView>(R.id.imageAppCompatImageView).apply {
                        visibility = View.GONE
                    }
                }
            }
        }
    }


}
