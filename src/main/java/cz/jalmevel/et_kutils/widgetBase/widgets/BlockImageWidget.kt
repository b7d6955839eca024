/*
 * Renders an image block with an optional caption into a holder inflated from widget_block_image.
 * Callers set the public properties first, and bind then reads them to size the photo, load it
 * from a drawable resource or a URL, style the caption and wire click handling. Caption visibility
 * and the content layout's click state are set on both branches, so a reused holder does not keep
 * a previous item's values. The root background and the aspect ratio constraints are only written
 * when their properties are non-null.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL

import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable

import kotlin.Pair

class BlockImageWidget() :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * Optional width and height pair. When set, it both caps the photo's width and fixes its
     * shape. When null, the photo fills the parent's width and wraps its content height.
     */
    var aspectRatioWH: Pair<Int, Int>? = null

    var url: String = ""
    var text: String = ""
    var textAligment: Int = (Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
    var gravity: Int = Gravity.LEFT

    var textSizePx: Float = 18f.dp
    var textColorRes: Int = R.color.white

    var textAllCaps: Boolean = false
    var typeface: Typeface? = null
    var backgroundColorRes: Int? = null

    var textBackgroundColorRes: Int = R.color.colorAccent

    var drawableRes: Int? = null

    var heightPx: Int = 0
    var widthPx: Int = 0
    var maxPixelRatio: Int? = null
    var maxWidthPx: Int? = null

    var lastWidget: BlockImageWidget? = null
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    var scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER

    var linkColor: Int = R.color.white

    override val viewLayoutId: Int get() {
        return R.layout.widget_block_image
    }

    /**
     * Reads the current property values every time it runs, so changes made after an earlier bind
     * only show on the next bind.
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        val rootView = holder.itemView

        rootView.findViewById<ImageView>(R.id.photo).scaleType = scaleType

        // With (1200, 800), the photo's width is capped at 1200 px and dimensionRatio becomes
        // "1200:800". The constraint layout then derives the height as two thirds of the width.
        aspectRatioWH?.let { (w, h) ->
            rootView.findViewById<ImageView>(R.id.photo).apply {
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.matchConstraintMaxWidth = w // maximum width (just taken from coponent)
                // maintaining the aspect ratio using width/ratioHeight
                params.dimensionRatio = "$w:$h"
                // The params are assigned back so the view picks up the changed constraint values.
                layoutParams = params
            }
        } ?: run {
            // Without a ratio, the photo spans the full width and its height follows the loaded
            // image.
            rootView.findViewById<ImageView>(R.id.photo).apply {
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT

                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            }
        }


        // A drawable resource takes precedence, and the URL is only loaded when drawableRes is
        // null. Both paths share the same photo view and progress bar.
        drawableRes?.let { draw ->
            GlideUtils.load(
                    draw,
                    rootView.findViewById(R.id.photo),
                    rootView.findViewById<ProgressBar>(R.id.photoProgressBar),
                    rootView.context.applicationContext,
                    false
            )
        } ?: run {
            // Overriding to SIZE_ORIGINAL makes Glide decode the image at its own dimensions
            // rather than the view's measured size.
            GlideUtils.loadImageToView(
                    url, rootView.findViewById(R.id.photo),
                    rootView.findViewById<ProgressBar>(R.id.photoProgressBar),
                    null,
                    applyBlock = {
                        it.override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                    }
            )
        }

        // The root background is left untouched when no colour is given.
        backgroundColorRes?.let { backgroungColor ->
            rootView.setBackgroundColor(etColor(rootView, backgroungColor))
        }

        // An empty caption hides the subtitle view with GONE, so it takes no layout space.
        if (text.isNotEmpty()) {
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .text = text
            // The size is passed as raw pixels, so the TextView applies no further unit scaling to
            // textSizePx.
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .gravity = textAligment

            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .setTextColor(getETColor(rootView.context.applicationContext, textColorRes))
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .background = getETDrawable(
                    rootView.context.applicationContext,
                    textBackgroundColorRes
            )
        } else {
            rootView.findViewById<TextView>(R.id.subtitleTextView)
                    .visibility = View.GONE
        }

        // The content layout is clickable only while a listener exists. The else branch clears
        // both flags so a recycled view cannot fire a stale listener.
        if (onClickListener != null) {
            rootView.findViewById<LinearLayout>(R.id.contentLinearLayout)
                    .setClickable(true)
            rootView.findViewById<LinearLayout>(R.id.contentLinearLayout)
                    .setOnClickListener(onClickListener)
        } else {
            rootView.findViewById<LinearLayout>(R.id.contentLinearLayout)
                    .setClickable(false)
            rootView.findViewById<LinearLayout>(R.id.contentLinearLayout)
                    .setOnClickListener(null)
        }
    }
}
