/*
 * Shows a pickable photo in a dynamic list row and receives the picker library's result through
 * ImagePickerCallback. A chosen image's path is stored, reported to the delegate and redrawn, and
 * the delete icon clears it the same way. When loading with Glide, a local imagePath takes
 * precedence over a remote imageUrl. A picker result arrives outside of binding, so the widget
 * keeps the last bound holder and refresh() rebinds it. bind() must therefore have run once for
 * the view to update.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class ImagePickWidget2(private val context: Context = getAppContext(), key: String = "") :
    MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1,key), ImagePickerCallback {
    override val viewLayoutId: Int = cz.jalmevel.et_kutils.R.layout.widget_pick_image

    var imagePath: String? = null
    var imageUrl: String? = null
    var fillColor: Int? = cz.jalmevel.et_kutils.R.color.gray_background
    var delegate: IImagePicker2Delegate? = null
    var btnOnClick : View.OnClickListener? = null
    var showDelete = false
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("imagePath") fun getImagePath(): String? = imagePath
    @JvmName("imagePath") fun setImagePath(value: String?) { imagePath = value }
    @JvmName("imageUrl") fun getImageUrl(): String? = imageUrl
    @JvmName("imageUrl") fun setImageUrl(value: String?) { imageUrl = value }
    @JvmName("delegate") fun setDelegate(value: IImagePicker2Delegate?) { delegate = value }
    @JvmName("btnOnClick") fun setBtnOnClick(value: View.OnClickListener?) { btnOnClick = value }
    @JvmName("showDelete") fun setShowDelete(value: Boolean) { showDelete = value }

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    /**
     * Any picker error shows the same short toast, and errorText is not shown.
     */
    override fun onError(errorText: String?) {
        Toast.makeText(context, getAppContext().getString(cz.jalmevel.et_kutils.R.string.failed_to_pick_kutils), Toast.LENGTH_SHORT).show()
    }

    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        var thumbPath = ""
        // With several images the last one wins. A null or empty list leaves imagePath as it was
        // and still notifies the delegate.
        images?.forEach {
            imagePath = it.originalPath
            thumbPath = it.thumbnailPath
        }
        delegate?.photoChanged(imagePath, thumbPath)

        refresh()
    }

    /**
     * Does nothing until bind() has stored a holder.
     */
    fun refresh() {
        lastHolder?.let { bind(it) }
    }

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        // Kept so that refresh() can redraw after a picker callback.
        lastHolder = holder
        val v = holder.itemView

        v.findViewById<AppCompatImageView>(R.id.deleteImageView).visible(showDelete)
        // Deleting clears only imagePath, so a set imageUrl is shown again after the rebind.
        v.findViewById<AppCompatImageView>(R.id.deleteImageView).setOnClickListener {
            imagePath = null
            refresh()
            delegate?.photoChanged(null, null)
        }
        if (imagePath != null) {
            Glide.with(v.context).load(imagePath).into(v.findViewById<ImageView>(R.id.image))
            v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
        } else {
            Glide.with(v.context).load(imageUrl).into(v.findViewById<ImageView>(R.id.image))
            if (imageUrl.isNullOrBlank()) {
                v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.VISIBLE
            } else {
                v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
            }

        }
        v.findViewById<AppCompatImageButton>(R.id.btn).setOnClickListener(btnOnClick)
        // The button and subtitle show only with a click listener and no URL. This runs after the
        // branch above, so it decides the subtitle's final visibility.
        v.findViewById<AppCompatImageButton>(R.id.btn).visible(btnOnClick != null && imageUrl == null)
        v.findViewById<TextView>(R.id.subtitleTextView).visible(btnOnClick != null && imageUrl == null)
        // fillColor is a color resource resolved per context. Below Lollipop it becomes a flat
        // background; otherwise it becomes a drawable with 10dp rounded corners.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            fillColor?.let {
                v.findViewById<FrameLayout>(R.id.contentFrameLayout).setBackgroundColor(getETColor(v.context,it))
            }
        } else {
            v.findViewById<FrameLayout>(R.id.contentFrameLayout).background = GradientDrawable().apply {
                fillColor?.let {
                    setColor(getETColor(v.context, it))
                }
                cornerRadius = 10f.dp
            }
        }
    }
}
