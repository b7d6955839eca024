/*
 * Shows a single drawable resource next to a line of text in a given color, all taken from the
 * properties during bind.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class MPLAImageTextWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_mpla_image_text

    var iconRes: Int = R.drawable.icon_penize_thoseo
    var text: String = ""
    /**
     * This is resolved once when the widget is constructed and falls back to 0 when appContext is
     * null.
     */
    var textColor = appContext?.getETColor(R.color.gray_darker) ?: 0
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("iconRes") fun setIconRes(value: Int) { iconRes = value }
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("textColor") fun setTextColor(value: Int) { textColor = value }

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView

        // Every bind sets the icon, text and color, so a reused view shows only this widget's
        // values.
        v.findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(appContext?.getETDrawable(iconRes))
        v.findViewById<TextView>(R.id.textView).text = text
        v.findViewById<TextView>(R.id.textView).setTextColor(textColor)
    }
}
