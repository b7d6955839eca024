/*
 * Renders one dashboard tile: bind fills the holder's inflated layout with the icon, the section
 * title, an optional flat background colour, a count bubble and a rounded tile shape. The title
 * size comes from computedWidth minus the container margins, so computedWidth must be set before
 * bind runs. When onClickListener is set, the rounded shape is wrapped in a ripple. The bubble's
 * position comes from the shared guideline percents in c.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard4.view.*

class DashboardWidgetV4 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard4
    // Optional colour string passed to Color.parseColor. When it is null, the item background is
    // left as the layout defines it, and a malformed string makes parseColor throw
    // IllegalArgumentException.
    var backgroundColorHex: String? = null
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            iconAppCompactImageView.setImageDrawable(icon.drawable)
            backgroundColorHex?.let {
                setBackgroundColor(Color.parseColor(it))
            }
            // A zero count is treated like a missing count, so the bubble appears only for
            // non-zero values.
            if (bubbleCount == null || bubbleCount == 0)
                bubbleCardView.visibility = View.GONE
            else {
                bubbleCardView.visibility = View.VISIBLE
                bubbleTextView.text = "${bubbleCount}"
            }

            // Text size scales with the tile width left after the container's horizontal margins
            val paddingHorizontal = (containerCoordinatorLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin + it.rightMargin
            } ?: 0
            // The width is converted to dp before scaling, so the text grows linearly with the
            // tile width: a 200 dp tile with a constant of 0.1 gives 20 dp text.
            val f = Floats[R.dimen.text_tile_constant] * DisplayUtils.pxToDp(computedWidth - paddingHorizontal)
            textView.apply {
                text = section.title
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, f);
                setLineSpacing(0f, 1.16f)
                setTextColor(appContext.getETColor(R.color.tileTextColor))
            }
            val shape = GradientDrawable().apply {
                cornerRadius = 16f.getDp()
                setColor(appContext.getETColor(R.color.tileBackgroundColor))
            }
            if (onClickListener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backgroundView.background = DrawableUtils.getRippleDrawable(
                        appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple),
                        shape)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // Removes any foreground drawable on the item view, which leaves the
                        // ripple on backgroundView as the press feedback.
                        foreground = null
                }
            } else
                backgroundView.background = shape

            xGuideline.setGuidelinePercent(c.bubbleXPercent)
            yGuideline.setGuidelinePercent(c.bubbleYPercent)
        }
    }
}
