/*
 * Renders one dashboard tile: bind sets the icon, sizes the title text to the tile's width, cuts a
 * background bitmap into a shape, optionally adds a shadow and shows or hides a count bubble. The
 * background comes from backgroundBitmap, or else from the icon at c.tileBackgroundIconUrl.
 * vecBitmap draws the mask shape at that bitmap's size, and maskBmp keeps only the background
 * pixels that fall inside the shape. When an onClickListener is set, the final bitmap is wrapped
 * in a ripple drawable; otherwise it is used as a plain background.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.toBitmap
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DashboardWidgetV6: BasicDashboardWidget() {

    override val viewLayoutId: Int get() {
        return R.layout.widget_dashboard7
    }


    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).apply {
                setImageDrawable(icon.drawable)
            }
            // Left plus right margin of the container, in px; a margin counts as 0 when the params
            // are not MarginLayoutParams.
            val paddings = findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).run {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            } + findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).run {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            }

            // Text size is a dimen factor times the usable width in dp, so the text scales with
            // the tile; for example, a factor of 0.1 and 220 dp after margins gives 22 dp text.
            val size = Floats.get(R.dimen.text_tile_constant).times(
                DisplayUtils.pxToDp(computedWidth-paddings))

            findViewById<TextView>(R.id.textView).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
            }

            // text
            findViewById<TextView>(R.id.textView).apply {
                text = section.title
                setPadding(
                    c.dashboard.dashboardTextHorizonalPadding,
                    0,
                    c.dashboard.dashboardTextHorizonalPadding,
                    0
                )
                setTextColor(color(R.color.white))
                // The top margin is set only when the params are MarginLayoutParams.
                layoutParams = (layoutParams as? ViewGroup.MarginLayoutParams).apply {
                    this?.setMargins(0, c.dashboard.dashboardTextTopMargin, 0, 0)
                }
            }


            // One of these two sources must give a bitmap, or the !! on the next line throws.
            var imgBgDrawable: Bitmap? = backgroundBitmap ?: Icon(c.tileBackgroundIconUrl).drawable?.toBitmap()
            // The mask is drawn at the background's exact size so that maskBmp can overlay both at
            // 0,0 pixel for pixel.
            val mask = vecBitmap(c.tileBackgroundBitmapMaskShape, imgBgDrawable!!.width, imgBgDrawable.height)

            imgBgDrawable = maskBmp(source = imgBgDrawable, mask = mask)

            // A shadow is added only for a positive size; zero or a negative value keeps the
            // masked bitmap as it is.
            val im = if(c.tileBackgroundShadowSize > 0){
                BitmapUtils.doShadow(imgBgDrawable, c.tileBackgroundShadowSize)
            }else{
                imgBgDrawable
            }

            findViewById<AppCompatImageView>(R.id.imageTileBg).setBackgroundColor(Color.TRANSPARENT)

            // The bubble's position is set as fractions of the tile's width and height.
            findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
            findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)
            // The bubble shows only for a non-zero count, negative counts included; null and 0
            // both set it GONE, so it takes no layout space.
            bubbleCount?.let {
                if (it != 0) {
                    findViewById<TextView>(R.id.textBubble).apply {
                        visibility = View.VISIBLE
                        val bkg = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(color(R.color.bubble_color))
                        }
                        background = bkg
                        text = it.toString()
                    }
                } else {
                    findViewById<TextView>(R.id.textBubble).apply {
                        visibility = View.GONE
                    }
                }
            } ?: run {
                findViewById<TextView>(R.id.textBubble).apply {
                    visibility = View.GONE
                }
            }

            // Tile background, with a ripple when the tile is clickable
            this.apply {
                // A ripple is used only when the tile has a click listener, so that non-clickable
                // tiles give no touch feedback.
                onClickListener?.let {

                    findViewById<AppCompatImageView>(R.id.imageTileBg).background =
                        DrawableUtils.getRippleDrawable(
                            appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple), BitmapDrawable(appContext.resources, im)
                        )
                    // View.setForeground exists only from API 23, hence the version check.
                    if (Build.VERSION.SDK_INT >= 23) {
                        foreground = null
                    }
                } ?: run {
                    findViewById<AppCompatImageView>(R.id.imageTileBg).background =
                        BitmapDrawable(appContext.resources, im)
                }
            }

        }
    }

    /**
     * Draws the mask first, then draws the source with SRC_IN, so the source survives only where
     * the mask has alpha, scaled by that alpha. The output takes the source's size, and the mask
     * is not scaled, so it must be at least that large to cover the whole tile.
     */
    fun maskBmp(source: Bitmap, mask: Bitmap): Bitmap{
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        mCanvas.drawBitmap(mask, 0f, 0f, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        mCanvas.drawBitmap(source, 0f, 0f, paint)

        paint.xfermode = null

        return result
    }


    /**
     * Stretches the drawable to w×h on a fresh ARGB_8888 bitmap. If the lookup gives null, the
     * bitmap stays fully transparent, and masking with it gives an empty background.
     */
    fun vecBitmap(drawableRes: Int, w: Int, h: Int): Bitmap {
        val vecDrawable = appContext.getETDrawable(drawableRes)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        vecDrawable?.setBounds(0, 0, w, h)
        vecDrawable?.draw(canvas)
        return bitmap
    }



}
