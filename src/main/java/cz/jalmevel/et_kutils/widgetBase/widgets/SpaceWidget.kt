/*
 * Binds a plain spacer or divider row with a configurable pixel height, margins and background
 * color, and hides it from accessibility. bind writes the height, sets margins only when the
 * parent's params support them, then reassigns the params so the view lays out again.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.view.ViewGroup

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

class SpaceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_space

    /**
     * Defaults to a 1dp line with zero margins on every side.
     */
    var heightPx = getDp(1)
    var marginLeftPx = getDp(0)
    var marginRightPx = getDp(0)
    var marginTopPx = getDp(0)
    var marginBottomPx = getDp(0)

    /**
     * A color resource id, resolved at bind time through getETColor.
     */
    var color = R.color.transparent
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("heightPx") fun setHeightPx(value: Int) { heightPx = value }
    @JvmName("marginLeftPx") fun setMarginLeftPx(value: Int) { marginLeftPx = value }
    @JvmName("marginRightPx") fun setMarginRightPx(value: Int) { marginRightPx = value }
    @JvmName("color") fun setColor(value: Int) { color = value }

    /**
     * The spacer is purely visual, so screen readers skip it.
     */
    override var importantForAccessibility: Int = View.IMPORTANT_FOR_ACCESSIBILITY_NO

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            layoutParams.height = heightPx
            (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(marginLeftPx, marginTopPx, marginRightPx, marginBottomPx)
            // Reassigning the params requests a new layout; changing their fields alone would not.
            layoutParams = layoutParams
            setBackgroundColor(getAppContext().getETColor(color))
        }
    }

}
