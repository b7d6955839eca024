/*
 * Shows one point-of-interest row, a title and a thumbnail, filled in by bind from the properties
 * set on the widget. A ready Icon drawable is used directly. Otherwise the icon URL is turned into
 * a Glide load source, and the image is fetched with a center crop and rounded corners while the
 * progress bar is shown. When no load source comes back, any pending Glide request on the
 * thumbnail is cleared and a placeholder is shown instead.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ListItemWidgetPoi : MyNoIdDynamicWidget<DynamicViewHolder>() {

    /**
     * When set, this takes precedence over iconUrl and no image load is started.
     */
    var icon: Icon? = null
    var iconUrl: String = ""
    var titleText: String = ""
    var titleTextColor: Int? = null
    var iconTintColor: Int? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("icon") fun setIcon(value: Icon?) { icon = value }
    /**
     * Each JvmName gives the function a bytecode name that differs from the setter Kotlin
     * generates for the property, so the two signatures do not clash.
     */
    @JvmName("iconUrl") fun setIconUrl(value: String) { iconUrl = value }
    @JvmName("titleText") fun setTitleText(value: String) { titleText = value }
    @JvmName("iconTintColor") fun setIconTintColor(value: Int?) { iconTintColor = value }

    override val viewLayoutId: Int = R.layout.widget_listitem_poi

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        val item = holder.itemView

        item.findViewById<TextView>(R.id.textTitle).text = titleText

        // The color is applied only when set; otherwise the TextView keeps the color it already
        // has.
        if(titleTextColor != null) {
            item.findViewById<TextView>(R.id.textTitle).setTextColor(titleTextColor!!)
        }

        if(icon != null) {
            item.findViewById<AppCompatImageView>(R.id.imageThumb)
                .setImageDrawable(icon!!.drawable)
        } else {
            item.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // A null result leads to the placeholder branch below.
            val imageToLoad = PreparatorUtils.getImageToLoadByGlide(iconUrl)
            if(imageToLoad != null) {
                // Results are cached on disk only, since the memory cache is skipped. The same
                // placeholder serves while loading and on error, and the listener is handed the
                // progress bar.
                GlideApp.with(appContext)
                    .asBitmap()
                    .load(imageToLoad)
                    .transform(CenterCrop(), RoundedCorners(10.dp))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                    .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                    .listener(DefaultBitmapListener.instance(
                        item.findViewById<ProgressBar>(R.id.progressBar))
                    )
                    .into(item.findViewById<AppCompatImageView>(R.id.imageThumb))
            } else {
                val imageThumb = item.findViewById<AppCompatImageView>(R.id.imageThumb)
                // Clearing cancels any load still running for this reused view, so a late result
                // from an earlier bind cannot overwrite the placeholder.
                GlideApp.with(appContext).clear(imageThumb)
                imageThumb.setImageResource(cz.jalmevel.et_kutils.R.drawable.placeholder)
                // The progress bar made visible above is hidden again, because no load was started
                // here.
                item.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }

        item.findViewById<ConstraintLayout>(R.id.container)

    }
}
