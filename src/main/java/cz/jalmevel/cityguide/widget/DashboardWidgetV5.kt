/*
 * Renders a dashboard tile whose background is a bitmap. bind sets the icon and title, and takes
 * backgroundBitmap or, failing that, a bitmap made from the icon at c.tileBackgroundIconUrl. It
 * optionally adds a shadow to that bitmap and installs it on imageTileBg, wrapped in a ripple when
 * onClickListener is set. The title size follows the same width-based formula as the flat tile. A
 * black oval bubble shows a non-zero bubbleCount at the guideline position taken from c.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.toBitmap
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard6.view.*

class DashboardWidgetV5 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard6

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            iconAppCompactImageView.setImageDrawable(icon.drawable)

            // Text size scales with the tile width left after the container's horizontal margins
            val paddingHorizontal = (containerCoordinatorLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin + it.rightMargin
            } ?: 0
            val f = Floats[R.dimen.text_tile_constant] * DisplayUtils.pxToDp(computedWidth - paddingHorizontal)

            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, f);

            textView.apply {
                text = section.title
                color(R.color.tileTextColor)
            }

            // A preset backgroundBitmap takes priority; only when it is null is the configured
            // icon URL turned into a bitmap through Icon and toBitmap.
            val image: Bitmap = backgroundBitmap
                ?: c.tileBackgroundIconUrl.let {
                    Icon(it).drawable.toBitmap()
                }

            // A shadow size of zero or below skips BitmapUtils.doShadow, and the bitmap is used
            // unchanged.
            val imageWithShadow : Bitmap = if (c.tileBackgroundShadowSize > 0) BitmapUtils.doShadow(image, c.tileBackgroundShadowSize) else image

            imageTileBg.apply {
                setBackgroundColor(Color.TRANSPARENT)
            }

            xGuideline.setGuidelinePercent(c.bubbleXPercent)
            yGuideline.setGuidelinePercent(c.bubbleYPercent)

            if (bubbleCount == null || bubbleCount == 0)
                textBubble.visibility = View.GONE
            else {
                textBubble.visibility = View.VISIBLE
                // The oval drawable is built fresh on every bind with a black fill, which gives
                // the count a round badge.
                val gd = GradientDrawable()
                    .apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.BLACK)
                    }
                textBubble.background = gd
                textBubble.text = bubbleCount.toString()
            }

            if (onClickListener != null) {
                // Unlike the flat tile, the ripple is applied with no Lollipop check. Its content
                // is the shadowed bitmap, so the press feedback is drawn over the tile image.
                imageTileBg.background = DrawableUtils.getRippleDrawable(
                    appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple),
                    BitmapDrawable(appContext.resources, imageWithShadow))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    foreground = null
            } else
                imageTileBg.background = BitmapDrawable(appContext.resources, imageWithShadow)

            BitmapDrawable(appContext.resources, imageWithShadow)
        }
    }
}
