/*
 * A gallery cell widget that binds an optional image URL, padding and height to the
 * widget_gallery_image layout. On each bind it records the image view as sharedElement for
 * transitions and attaches the inherited click listener.
 */
package cz.jalmevel.et_gallery

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class WidgetCardImage : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * Assigned only in bind; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedElement: View
    var url: String? = null
    var text: String = ""
    var padding: Int = 0
    var height = ViewGroup.LayoutParams.WRAP_CONTENT
    override val viewLayoutId: Int = R.layout.widget_gallery_image

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        // Copies text into the inherited searchText on every bind.
        searchText = text

        val itemView = holder.itemView


        // A null url skips the image load entirely.
        url?.let {

            GlideUtils.load(it, itemView.findViewById<AppCompatImageView>(R.id.imageAppCompatImageView), itemView.findViewById(R.id.imageProgressBar), holder.itemView.context)

        }

        itemView.findViewById<FrameLayout>(R.id.containerFrameLayout).setPadding(padding, padding, padding, padding)
        // height defaults to WRAP_CONTENT and overrides the container's layout height on each
        // bind.
        itemView.findViewById<FrameLayout>(R.id.containerFrameLayout).layoutParams.height = height
        sharedElement = itemView.findViewById<AppCompatImageView>(R.id.imageAppCompatImageView)
        itemView.setOnClickListener(onClickListener)

    }




}
