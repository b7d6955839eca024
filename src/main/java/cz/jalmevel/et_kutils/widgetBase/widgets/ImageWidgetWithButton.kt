/*
 * Shows an image with a floating action button as one item of a dynamic widget list, laid out from
 * R.layout.widget_image_with_button. bind applies size, scale type and an optional background,
 * then loads the image from a drawable resource or else from a URL. It then sets the button icon
 * and routes the widget's click listener to the button alone.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import android.widget.ImageView

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_image_with_button.view.*

open class ImageWidgetWithButton() : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var url: String = ""

    var drawableRes: Int? = null

    open var heightPx: Int = 200

    open var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT

    var backgroundColorRes: Int? = null

    // The icon resource shown on the floating action button; it defaults to an add icon.
    var buttonRes: Int = R.drawable.ic_add

    open var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    var linkColor: Int = R.color.white

    override val viewLayoutId: Int get() {
        return R.layout.widget_image_with_button
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            photo.scaleType = scaleType
            with(photo.layoutParams) {
                height = heightPx
                width = widthPx
            }

            // Left unchanged when null, as in ImageWidget.
            if (backgroundColorRes != null)
                setBackgroundColor(etColor(backgroundColorRes!!))

            if (drawableRes != null) {
                // A local drawable is handed to GlideUtils together with the progress bar, so that
                // helper decides the bar's visibility.
                GlideUtils.load(drawableRes!!, photo, photoProgressBar, holder.itemView.context.applicationContext, true)
            } else {
                GlideApp.with(getAppContext())
                        .load(url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .fallback(R.drawable.placeholder)
                        .into(photo)
                // On the URL path the bar is hidden at once, before the load completes.
                photoProgressBar.visible(false)
            }

            floatingActionButton.setImageResource(buttonRes)

            // Only the button is made clickable; taps on the image itself are not wired here.
            if (onClickListener != null) {
                floatingActionButton.isClickable = true
                floatingActionButton.setOnClickListener(onClickListener)
            } else {
                floatingActionButton.isClickable = false
                floatingActionButton.setOnClickListener(null)
            }
        }
    }
}
