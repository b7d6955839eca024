/*
 * Shows a pickable photo in a dynamic list row without an id and receives the picker's result
 * through ImagePickerCallback. Picked paths are stored, passed to IImagePickerDelegate and redrawn
 * by rebinding the last bound holder, so a result only appears once bind() has run. Only a local
 * path is shown. When it is null, the image is cleared and the subtitle shown.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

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

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.visible

/**
 * Told when the photo of an [ImagePickWidget] is picked (paths of the photo and its thumbnail) or
 * deleted (both null).
 */
interface IImagePickerDelegate {
    fun photoChanged(path: String?, thumbnailPath: String?)
}

class ImagePickWidget(private val context: Context = getAppContext()) :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(), ImagePickerCallback {
    override val viewLayoutId: Int = R.layout.widget_pick_image

    var imagePath: String? = null
    var fillColor: Int? = R.color.gray_background
    var delegate: IImagePickerDelegate? = null
    var btnOnClick : View.OnClickListener? = null
    var showDelete = false

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun onError(errorText: String?) {
        Toast.makeText(context, "Došlo k chybě při výběru fotografie. Opakujte prosím akci a případně kontaktujte vývojáře aplikace.", Toast.LENGTH_SHORT).show()
    }

    /**
     * With several images the last one wins. With none, the delegate is still called with the
     * current path.
     */
    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        var thumbPath = ""
        images?.forEach {
            imagePath = it.originalPath
            thumbPath = it.thumbnailPath
        }
        delegate?.photoChanged(imagePath, thumbPath)

        refresh()
    }

    /**
     * No-op until bind() has stored a holder.
     */
    fun refresh() {
        lastHolder?.let { bind(it) }
    }

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        lastHolder = holder
        val v = holder.itemView

        // Delete shows only when enabled and a photo is present. Tapping it clears the path,
        // redraws, then reports both paths as null.
        v.findViewById<AppCompatImageView>(R.id.deleteImageView).visible(showDelete && imagePath != null)
        v.findViewById<AppCompatImageView>(R.id.deleteImageView).setOnClickListener {
            imagePath = null
            refresh()
            delegate?.photoChanged(null, null)
        }
        if (imagePath != null) {
            Glide.with(v.context).load(imagePath).into(v.findViewById<ImageView>(R.id.image))
            v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
        } else {
            // Clearing stops any pending load and empties the view, which may still show another
            // row's photo after reuse.
            Glide.with(v.context).clear(v.findViewById<ImageView>(R.id.image))
            v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.VISIBLE
        }
        v.findViewById<AppCompatImageButton>(R.id.btn).setOnClickListener(btnOnClick)
        // Below Lollipop the color resource fills the frame flatly. Otherwise a drawable adds 10dp
        // rounded corners, and a null fillColor leaves it without a set color.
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
