/*
 * Shows an optional icon and optional text, hiding each view whose value is missing so the layout
 * shows only what was set.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_tutorial_image.view.*

class TutorialImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var icon: Icon? = null
    var text: String? = null
    override val viewLayoutId: Int = R.layout.widget_tutorial_image

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v: View = holder.itemView

        // Blank text such as "  " is hidden just as null is.
        v.textView.visible(!text.isNullOrBlank())
        v.imageView.visible(icon != null)
        icon?.let {
            v.imageView.setImageDrawable(it.getDrawable())
        }
        // Blank text is still set here, but its view stays hidden.
        text?.let {
            v.textView.setText(it)
        }

    }
}
