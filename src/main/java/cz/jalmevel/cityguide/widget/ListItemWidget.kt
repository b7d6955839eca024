/*
 * Renders one list row with a title, a subtitle and a thumbnail over an optional background image,
 * filled in from the mutable properties each time bind runs. bind writes text, colors and padding
 * onto views looked up in the holder, then picks the thumbnail source: the drawable of icon if one
 * is set, otherwise a Glide bitmap load of the local file path found for iconUrl. A progress bar
 * shows during that load, and the listener built by defaultListenerBitmap hides it when the load
 * ends. bind only reads the properties, so they must be set before it runs.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The id goes to the base class both as a number and as its string form, and defaults to -1.
 */
class ListItemWidget (
        id: Long = -1
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

    override val viewLayoutId = R.layout.widget_listitem

    var itemGuid: Long? = null
    var titleText: String = ""
    /**
     * Null leaves the title's current color untouched, so the text keeps whatever color the view
     * already had.
     */
    var titleTextColor: Int? = null
    var subtitleText: String = ""
    var subtitleTextColor: Int? = null
    /**
     * When set, this wins over iconUrl: bind shows its drawable and skips the Glide load.
     */
    var icon: Icon? = null
    var iconUrl = ""
    /**
     * Applied as the left and right padding of both title and subtitle, with top and bottom set to
     * 0.
     */
    var paddigBetweenViewsPx = 16.dp

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        with(holder.itemView) {
            findViewById<TextView>(R.id.textTitle).text = titleText
            titleTextColor?.let {
                findViewById<TextView>(R.id.textTitle).setTextColor(it)
            }
            findViewById<TextView>(R.id.textTitle).setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
            findViewById<TextView>(R.id.textSubtitle).setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
            subtitleTextColor?.let {
                findViewById<TextView>(R.id.textSubtitle).setTextColor(it)
            }
            // With no background URL the image is set to null rather than left alone, so no
            // background from an earlier bind stays on the view.
            if(c.iconBackgroundIconUrl != null) {
                findViewById<AppCompatImageView>(R.id.imageThumbBg).setPadding(c.iconBackgroundInset)
                findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(c.iconBackgroundIconUrl).drawable)
            } else {
                findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)
            }
            // The List overload of setPadding pads all four sides from a one-entry list, uses the
            // first four entries of a longer list, and throws for an empty list or one with two or
            // three entries.
            findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(c.iconInset)
            if (icon == null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                iconUrl.let { imageUrl ->
                    val path = PreparatorUtils.getLocalFilePath(imageUrl)
                    if(path != null) {
                        GlideApp.with(appContext).asBitmap().load(path)
                                .run {
                                    // Glide's ALL strategy caches both the source and the
                                    // transformed bitmap on disk, but the memory cache is skipped.
                                    // The placeholder shows while loading and on error.
                                    diskCacheStrategy(DiskCacheStrategy.ALL)
                                    skipMemoryCache(true)
                                    placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                    error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                    listener(defaultListenerBitmap(findViewById<ProgressBar>(R.id.progressBar)))
                                    into(findViewById<AppCompatImageView>(R.id.imageThumb))
                                }
                    } else {
                        // Clearing cancels any pending Glide request for this view, so an earlier
                        // load cannot finish later and overwrite the emptied image.
                        GlideApp.with(appContext).clear(findViewById<AppCompatImageView>(R.id.imageThumb))
                        findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(null)
                    }

                }
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Cancel any earlier Glide load first, or it could finish later and replace the
                // icon drawable set on the next line.
                GlideApp.with(appContext).clear(findViewById<AppCompatImageView>(R.id.imageThumb))
                findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(icon!!.drawable)
            }
            findViewById<TextView>(R.id.textSubtitle).text = subtitleText

            findViewById<ConstraintLayout>(R.id.container).apply {
            }
        }
    }

    /**
     * Both callbacks return false, which tells Glide the event is not handled here, so it still
     * puts the bitmap or the error drawable into the target. The listener itself only hides the
     * progress bar.
     */
    private fun defaultListenerBitmap(progressBar: View?) = object : RequestListener<Bitmap> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }

    }
}
