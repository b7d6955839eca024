/*
 * Displays one image with an optional caption and an optional click handler. Callers set the
 * public properties, and bind() reads them each time it binds a holder. A non-null drawableRes is
 * loaded through GlideUtils with the progress bar. Otherwise url is loaded through Glide as a
 * circle crop with a placeholder, and the progress bar is hidden.
 */
package cz.jalmevel.cityguide.widget

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_circle_image.view.*

class CircleImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
  var typeface: Typeface? = null
  var linkColor: Int = R.color.white
  var textAllCaps: Boolean = false
  var drawableRes: Int? = null
  var url = ""
  // Raw pixels written straight into the photo's layout params, so 200 means 200 px on every
  // screen density.
  var heightPx = 200
  // Defaults to matching the parent's width. Any pixel value or LayoutParams constant is accepted,
  // since it goes straight into the layout params.
  var widthPx = LinearLayout.LayoutParams.MATCH_PARENT
  var text: String = ""
  var textAligment = Gravity.CENTER
  var gravity = Gravity.LEFT
  // Applied in bind() with COMPLEX_UNIT_PX, so the value from getDp is used as pixels and is not
  // scaled again.
  var textSizePx = getDp(18F)
  var textColorRes = R.color.white
  var textBackgroundColorRes = R.color.colorAccent
  var scaleType = ImageView.ScaleType.CENTER_CROP

  override val viewLayoutId: Int = R.layout.widget_circle_image

  @SuppressLint("WrongConstant")
  override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
    holder.itemView.let {
      it.photo.scaleType = scaleType
      it.photo.layoutParams.height = heightPx
      it.photo.layoutParams.width = widthPx
      // drawableRes takes priority. The URL branch runs only when it is null.
      drawableRes?.let { drawable ->
        GlideUtils.load(
            drawable, it.photo, it.photoProgressBar, holder.itemView.context.applicationContext, true
        )
      } ?: run {
        GlideApp.with(getAppContext())
            .load(url)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .circleCrop()
            .fallback(
                R.drawable.placeholder
            )
            .into(it.photo)
        // Glide is not given the progress bar in this branch, so the bar is hidden at once instead
        // of tracking the load.
        it.photoProgressBar.visible(false)
      }
      // A blank caption collapses to GONE, so no empty coloured band takes space under the image.
      if (!text.isEmpty()){
        it.subtitleTextView.visibility = View.VISIBLE
        it.subtitleTextView.setText(text)
        it.subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        it.subtitleTextView.gravity = textAligment
        it.subtitleTextView.setTextColor(holder.itemView.context.applicationContext.getETColor(textColorRes))
        // The background is resolved as a drawable from a colour resource (colorAccent by
        // default), not set with setBackgroundColor.
        it.subtitleTextView.background = holder.itemView.context.applicationContext.getETDrawable(textBackgroundColorRes)
      } else {
        it.subtitleTextView.visibility = View.GONE
      }

      // Both branches set clickability and the listener, so a reused view never keeps the handler
      // from an earlier bind.
      if(onClickListener != null){
        it.contentLinearLayout.isClickable = true
        it.contentLinearLayout.setOnClickListener(onClickListener)
      }else{
        it.contentLinearLayout.isClickable = false
        it.contentLinearLayout.setOnClickListener(null)
      }
    }
  }
}
