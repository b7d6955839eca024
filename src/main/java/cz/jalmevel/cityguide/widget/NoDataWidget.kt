/*
 * Shows a line of text and, when iconRes is set, an icon tinted with tintColorRes. With no icon,
 * the image view is set to GONE so it takes no space. The properties or their setters must be set
 * before bind reads them.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import androidx.annotation.ColorRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_no_data.view.*

class NoDataWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_no_data
    var text: String? = null
    var iconRes: Int? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("text") fun setText(value: String?) { text = value }
    @JvmName("iconRes") fun setIconRes(value: Int?) { iconRes = value }

    // Colour resource used to tint the icon; it has no effect while iconRes is null.
    @ColorRes
    var tintColorRes = R.color.colorPrimary


    override var weight: Int? = 1

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            textView.text = text

            // Both branches set visibility, since a recycled view may still hold the state from a
            // previous bind.
            if (iconRes != null) {
                imageAppCompatImageView.apply {
                    visibility = View.VISIBLE
                    imageAppCompatImageView.setImageDrawable(getETDrawable(context = appContext, resId = iconRes!!, tintColor = getETColor(appContext, tintColorRes)))
                }
            }
            else {
                imageAppCompatImageView.apply {
                    visibility = View.GONE
                }
            }
        }
    }
}
