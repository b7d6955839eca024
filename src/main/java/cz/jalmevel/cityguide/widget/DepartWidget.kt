/*
 * Renders one list row with a title, a subtitle and a thumbnail. bind copies the texts, the
 * optional colours and the horizontal padding from the public fields onto the row's views. It then
 * picks the icon source: a nonzero drawable resource, tinted through getETDrawable, or else a
 * bitmap that Glide loads from the local path resolved for iconUrl. For the Glide path a progress
 * bar is shown, and the listener hides it when the load finishes. bind reads the fields on every
 * call, so set them before the row is bound.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_listitem.view.*

class DepartWidget(id: Long = -1L) : MyDynamicWidget<DynamicViewHolder>(id, id.toString()) {
    override val viewLayoutId: Int = R.layout.widget_listitem
    var itemGuid: Long? = null
    var titleText: String = ""
    var subtitleText: String = ""
    var iconRes: Int? = null
    var iconTintColor: Int? = null
    var iconUrl: String = ""
    var titleTextColor: Int? = null
    var subtitleTextColor: Int? = null
    // Padding used on both the left and right of the title and the subtitle: 16 dp converted to
    // pixels by default.
    var paddigBetweenViewsPx: Int = getDp(16)

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        with(holder.itemView) {
            textTitle.text = titleText
            titleTextColor?.let { textTitle.setTextColor(it) }
            textTitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
            textSubtitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
            subtitleTextColor?.let { textSubtitle.setTextColor(it) }

            // A resource id of 0 counts the same as null, so the row falls through to loading the
            // stored file.
            if (iconRes != null && iconRes != 0) {
                imageThumb.setImageDrawable(appContext.getETDrawable(iconRes!!, iconTintColor))

            } else {
                // No icon resource: load the icon from its locally stored file
                val progress = this.progressBar
                progress.visibility = View.VISIBLE
                // No Glide request is started when no local path is resolved for iconUrl.
                var url: String? = PreparatorUtils.getLocalFilePath(iconUrl)
                if (url != null) {
                    GlideApp
                        .with(appContext)
                        .asBitmap()
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .let {
                            it.placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            it.error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            it.listener(defaultListenerBitmap(progress))
                            it.into(imageThumb)
                        }

                }


            }

            textSubtitle.text = subtitleText
        }
    }


    // Both callbacks return false, so Glide still puts the bitmap or the error placeholder into
    // the target itself. The listener only hides the progress view, and it tolerates a null view.
    private fun defaultListenerBitmap(progressBar: View?) = object : com.bumptech.glide.request.RequestListener<Bitmap> {
        override fun onResourceReady(resource: Bitmap?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }

    }
}
