package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible

import kotlinx.android.synthetic.main.widget_pick_image.view.btn
import kotlinx.android.synthetic.main.widget_pick_image.view.contentFrameLayout
import kotlinx.android.synthetic.main.widget_pick_image.view.deleteImageView
import kotlinx.android.synthetic.main.widget_pick_image.view.image
import kotlinx.android.synthetic.main.widget_pick_image.view.subtitleTextView

/**
 * Told when the photo of an [ImagePickWidget] is picked (paths of the photo and its thumbnail) or
 * deleted (both null).
 */
interface IImagePickerDelegate {
    fun photoChanged(path: String?, thumbnailPath: String?)
}

/**
 * Photo slot of a form: shows the picked photo and reports picks to [delegate]. The picker itself
 * is started through [btnOnClick], and its result comes back through [ImagePickerCallback].
 */
class ImagePickWidget(private val context: Context = getAppContext()) :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(), ImagePickerCallback {

    override val viewLayoutId: Int = R.layout.widget_pick_image

    var imagePath: String? = null

    /**
     * A colour resource id for the slot's background, resolved at bind time.
     */
    var fillColor: Int? = R.color.gray_background
    var delegate: IImagePickerDelegate? = null

    /**
     * With no listener the pick button is hidden, so a read-only form only shows the photo.
     */
    var btnOnClick: View.OnClickListener? = null

    /**
     * Shows a delete button over the photo.
     */
    var showDelete = false

    /**
     * The holder from the latest bind, so a picker result can redraw the view in place.
     */
    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun onError(errorText: String?) {
        Toast.makeText(context, context.getString(R.string.failed_to_pick_kutils), Toast.LENGTH_SHORT).show()
    }

    /**
     * When several images arrive, the last one wins.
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
     * Does nothing until the widget has been bound at least once.
     */
    fun refresh() {
        lastHolder?.let { bind(it) }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        val v = holder.itemView

        if (imagePath != null) {
            Glide.with(v.context).load(imagePath).into(v.image)
        } else {
            Glide.with(v.context).clear(v.image)
        }
        // The hint shows while the slot is empty and can take a photo; the pick button shows
        // whenever a pick is possible, so a photo can be replaced.
        v.subtitleTextView.visible(imagePath == null && btnOnClick != null)
        v.btn.apply {
            setOnClickListener(btnOnClick)
            visible(btnOnClick != null)
        }

        v.deleteImageView.apply {
            visible(showDelete && imagePath != null)
            setOnClickListener {
                imagePath = null
                refresh()
                delegate?.photoChanged(null, null)
            }
        }

        v.contentFrameLayout.background = GradientDrawable().apply {
            fillColor?.let {
                setColor(v.context.getETColor(it))
            }
            cornerRadius = 10f.dp
        }
    }
}
