/*
 * Renders one defect row: bind writes a title, an optional subtitle and a thumbnail into the item
 * view of the holder it receives, reading the public fields set earlier on the widget. The id is
 * passed to the base class both as the number and as its string form. The thumbnail is loaded
 * asynchronously through Glide from a local path or a URL, and a listener built for each load
 * hides the progress bar when that load ends. bind reads the fields once, so later changes show
 * only on the next bind.
 */
package cz.jalmevel.et_kutils.defects

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DefectWidget(id: Long) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {


    override val viewLayoutId = R.layout.widget_defect

    /**
     * Null keeps the colour the layout already gives; bind applies only a non-null value.
     */
    @ColorInt
    var titleTextColor: Int? = null

    @ColorInt
    var subtitleTextColor: Int? = null
    var titleText: String = ""
    var subtitleText: String = ""
    var thumbnailPath: String? = null
    var thumbnailUrl: String? = null

    /**
     * Spacing values are computed once per widget through getDp; bind uses paddigBetweenViewsPx as
     * left and right padding of both texts and the two thumbnail margins for the image.
     */
    var paddigBetweenViewsPx: Int = 10.getDp()
    var thumbnail_vertical_margin: Int = 8.getDp()
    var list_item_thumbnail_left_margin: Int = 16.getDp()
    var icon_vertical_margin: Int = 8.getDp()
    var icon_left_margin: Int = 16.getDp()
    var paddigBetweenViewsIconPx: Int = 16.getDp()

    /**
     * Holds the holder from the most recent bind; each bind replaces it.
     */
    var lastHolder: DynamicViewHolder? = null

    override fun bind(holder: DynamicViewHolder) {
        // Base binding runs before the defect-specific views are filled.
        bindDefault(holder)
        lastHolder = holder
        holder.apply {
            itemView.apply {
                findViewById<TextView>(R.id.textTitle).apply {
                   text =  titleText
                }
                titleTextColor?.let { findViewById<TextView>(R.id.textTitle).setTextColor(it) }
                findViewById<TextView>(R.id.textTitle).apply {
                    setPadding(paddigBetweenViewsPx ,0, paddigBetweenViewsPx, 0)
                }

                findViewById<TextView>(R.id.textSubtitle).apply {
                    setPadding(paddigBetweenViewsPx ,0, paddigBetweenViewsPx, 0)
                }
                subtitleTextColor?.let { findViewById<TextView>(R.id.textSubtitle).setTextColor(it) }

                findViewById<AppCompatImageView>(R.id.imageThumbBg).apply {
                    visible(false)
                }

                // The left margin is list_item_thumbnail_left_margin and the other three sides use
                // thumbnail_vertical_margin, so with the defaults the thumbnail gets 16.getDp() on
                // the left and 8.getDp() on top, right and bottom.
                var lp : ViewGroup.MarginLayoutParams? = findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams
                lp?.setMargins(list_item_thumbnail_left_margin,thumbnail_vertical_margin,thumbnail_vertical_margin,thumbnail_vertical_margin)
                findViewById<AppCompatImageView>(R.id.imageThumb).apply {
                    layoutParams = lp
                }

                // a local file takes precedence over the remote url
                if (!thumbnailPath.isNullOrEmpty()) {
                    // Local files skip the memory cache, so each bind decodes the file again
                    // instead of reusing a cached bitmap; this branch never shows the progress
                    // bar, and the listener only hides it.
                    GlideApp.with(appContext).asBitmap().load(thumbnailPath).apply {
                        diskCacheStrategy(DiskCacheStrategy.ALL)
                        skipMemoryCache(true)
                        listener(defaultListenerBitmap(findViewById<ProgressBar>(R.id.progressBar)))
                        into(findViewById<AppCompatImageView>(R.id.imageThumb))
                    }
                } else if (!thumbnailUrl.isNullOrEmpty()) {

                    // The spinner is shown before the request starts, and the listener hides it on
                    // success or failure.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                    GlideApp.with(appContext).asBitmap()
                        .load(thumbnailUrl)
                        .apply {
                        diskCacheStrategy(DiskCacheStrategy.ALL)
                        listener(defaultListenerBitmap(findViewById<ProgressBar>(R.id.progressBar)))

                        into(findViewById<AppCompatImageView>(R.id.imageThumb))
                    }

                } else {
                    // With neither source, the view's Glide request is cleared and the image is
                    // set transparent, so a thumbnail from an earlier bind of the same view does
                    // not stay on screen.
                    GlideApp.with(appContext).clear(findViewById<AppCompatImageView>(R.id.imageThumb))
                    findViewById<AppCompatImageView>(R.id.imageThumb).setImageResource(android.R.color.transparent)
                }

                // Example: subtitleText "" has length 0, so the subtitle is hidden; any non-empty
                // text makes it visible and sets it.
                if ((subtitleText?.length ?: 0) > 0) {
                    findViewById<TextView>(R.id.textSubtitle).visible(true)
                    findViewById<TextView>(R.id.textSubtitle).apply {
                        text = subtitleText
                    }
                } else {
                    findViewById<TextView>(R.id.textSubtitle).visible(false)
                }

                findViewById<ConstraintLayout>(R.id.container)

            }
        }
    }



    // hides the progress bar once loading finishes, successfully or not
    private fun defaultListenerBitmap(progressBar: View?) =
        object : RequestListener<Bitmap> {

            override fun onLoadFailed(
                e: GlideException?, model: Any?,
                target: Target<Bitmap>, isFirstResource: Boolean
            ): Boolean {

                progressBar?.visibility = View.GONE

                // Returning false lets Glide carry on with its normal failure handling for the
                // target.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?, model: Any?,
                target: Target<Bitmap>, dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {

                progressBar?.visibility = View.GONE


                // Returning false lets Glide still put the bitmap into the image view.
                return false
            }
        }
}
