/*
 * Shows an image, with an optional caption, as one item of a dynamic widget list, laid out from
 * R.layout.widget_image. Callers set the public properties first, and bind then copies them onto
 * the photo, progress bar, caption and container views of the holder's item view. An image comes
 * from one of two sources: a local drawable resource, which wins when set, or otherwise a URL
 * loaded through Glide. Each optional feature is set in both branches, on or off, so a reused item
 * view doesn't keep the previous widget's state.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_image.view.*

open class ImageWidget() : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var url: String = ""

    var drawableRes: Int? = null

    // Used as-is as the photo's layout height, so the default of 200 is raw pixels, not dp.
    open var heightPx: Int = 200

    // MATCH_PARENT is a negative flag constant (-1) that the layout treats as "fill the parent",
    // not a pixel width.
    open var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT

    var maxPixelRatio: Int? = null

    var typeface: Typeface? = null

    var text: String = ""

    var textAllCaps: Boolean = false

    var textAligment: Int = android.view.Gravity.CENTER

    var gravity: Int = android.view.Gravity.LEFT

    // Evaluated once per widget instance; bind applies it with COMPLEX_UNIT_PX, so it is not
    // scaled a second time.
    var textSizePx: Float = getDp(18f)

    var textColorRes: Int = R.color.white

    var textBackgroundColorRes: Int = R.color.colorAccent

    var backgroundColorRes: Int? = null

    open var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    var linkColor: Int = R.color.white

    // Applied only when non-null; otherwise the photo keeps whatever max width it already had.
    var maxWidthPx: Int? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("drawableRes") fun setDrawableRes(value: Int?) { drawableRes = value }
    @JvmName("heightPx") fun setHeightPx(value: Int) { heightPx = value }
    @JvmName("scaleType") fun setScaleType(value: ImageView.ScaleType) { scaleType = value }

    override val viewLayoutId: Int get() {
        return R.layout.widget_image
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            photo.scaleType = scaleType
            with(photo.layoutParams) {
                height = heightPx
                width = widthPx
            }
            maxWidthPx?.let { pixel ->
                photo.maxWidth = pixel
            }

            // With no colour set, the item view's background is left untouched.
            if (backgroundColorRes != null)
                setBackgroundColor(etColor(backgroundColorRes!!))


            // The Glide request is cleared first so that an earlier URL load still in flight for
            // this view cannot later replace the local drawable.
            if (drawableRes != null) {
                GlideApp.with(getAppContext()).clear(photo)
                photo.setImageDrawable(getETDrawable(getAppContext(), drawableRes!!))
                photoProgressBar.visible(false)
            } else {
                // The placeholder appears during loading and also when the load fails or the model
                // is null.
                GlideApp.with(getAppContext())
                        .load(url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .fallback(R.drawable.placeholder)
                        .into(photo)
                // The progress bar is hidden right away in both branches, not when the load
                // finishes.
                photoProgressBar.visible(false)
            }

            // An empty text hides the caption with GONE, so it takes no layout space.
            if (text.isNotEmpty()) {
                subtitleTextView.visibility = View.VISIBLE

                subtitleTextView.text = text

                subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

                subtitleTextView.gravity = textAligment

                subtitleTextView.setTextColor(getETColor(holder.itemView.context.applicationContext, textColorRes))

                // The colour resource is loaded as a drawable and set as the caption's background.
                subtitleTextView.background = getETDrawable(holder.itemView.context.applicationContext, textBackgroundColorRes)
            } else {
                subtitleTextView.visibility = View.GONE
            }



            // The whole content layout, not just the photo, receives the widget's click listener.
            if (onClickListener != null) {
                contentLinearLayout.isClickable = true
                contentLinearLayout.setOnClickListener(onClickListener)
            } else {
                contentLinearLayout.isClickable = false
                contentLinearLayout.setOnClickListener(null)
            }
        }
    }
}
