/*
 * Shows one list row with a title, an optional subtitle, a left icon or thumbnail, an arrow and a
 * bubble, as a dynamic widget whose public properties the caller sets before bind copies them onto
 * the row's views. bind takes one of three left-image paths: a local icon when there is no
 * thumbnail URL, a bundled placeholder for URLs with the placeholder prefix, or a Glide bitmap
 * load whose listener hides the progress bar. The last bound holder is kept, so changeIconTo can
 * swap the icon without a rebind. The diff hash is whatever the caller stored in hashForDiff.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_listitem_v2.view.*
import kotlin.random.Random
import org.jetbrains.anko.dimen

/**
 * A negative id2 is replaced by a random Long, but id2Str still defaults to the text of the value
 * passed in. For example, -1 gives a random numeric id and the string id "-1".
 */
class ListItemWidgetV2(
    id2: Long,
    id2Str: String = id2.toString()
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(
    if(id2<0){ Random.nextLong() } else { id2 }, id2Str
) {
    var titleText: String = ""
    var subtitleText: String = ""
    var titleTextColor: Int? = appContext.getETColor(R.color.listItemTitleColor)
    var subtitleTextColor: Int? = null //if null, use default color (not set)
    // Horizontal padding of both texts; the icon path overrides it with a separate dimension.
    var paddigBetweenViewsPx: Int = appContext.dimen(R.dimen.list_item_padding_text)
    var icon: Icon? = null //changable!
    var thumbnailUrl: String? = null //sample "placeholder://minsk_arena" or some remote resource
    var hideLeftIcon = false
    var hideArrowIconIcon = false
    // Drives only the visibility of the bubble card on each bind.
    var showBubble = false
    override val viewLayoutId = R.layout.widget_listitem_v2

    var thumbnailPath: String? = null
    var imageScaleType = ImageView.ScaleType.CENTER_CROP

    var hashForDiff: String? = null //special hash defined outside, could be null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("hashForDiff") fun setHashForDiff(value: String?) { hashForDiff = value }
    // The diffing key is exactly hashForDiff, so it stays null until a caller sets it.
    override val hash: String? get() {
        return hashForDiff
    }

    // Stores the icon for later binds and redraws it at once on the most recently bound holder, if
    // there is one.
    fun changeIconTo(icon: Icon){
        this.icon = icon

        //update holder if present
        lastHolder?.itemView?.imageThumb?.apply {
            setImageDrawable(icon.getDrawable())
        }
    }

    // Set on every bind. The view it points at may have been recycled for another row since then.
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder){
        super.bindDefault(holder)
        lastHolder = holder
        val v = holder.itemView
        v.imageThumb.scaleType = imageScaleType

        //multi-line title leaves one line for the subtitle
        v.textTitle.viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing itself keeps the check to one run, but each bind registers a fresh
                // listener.
                v.textTitle.viewTreeObserver.removeOnPreDrawListener(this)
                if (v.textTitle.lineCount > 1){
                    v.textSubtitle.maxLines = 1
                } else {
                    v.textSubtitle.maxLines = 2
                }
                // Returning true lets the current frame draw.
                return true
            }
        })

        v.bubbleCardView.visible(showBubble)
        v.textTitle.text = titleText
        titleTextColor?.let {
            v.textTitle.setTextColor(it)
        }
        v.textTitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
        v.textSubtitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)

        subtitleTextColor?.let {
            v.textSubtitle.setTextColor(it)
        }
        // Hidden first so a recycled row never keeps the icon background from an earlier bind.
        v.imageThumbBg.visible(false) //init false, later check icon
        // A blank URL such as "  " counts as no thumbnail. If icon is also null, this branch sets
        // nothing on the image views.
        if (thumbnailUrl == null || thumbnailUrl?.isBlank() == true){
            if (icon != null){
                // Icon rows use their own text padding, which replaces the padding set just above.
                val paddigBetweenViewsIconPx = appContext.dimen(R.dimen.list_item_padding_text_icon)
                v.textTitle.setPadding(paddigBetweenViewsIconPx, 0, paddigBetweenViewsIconPx, 0)
                v.textSubtitle.setPadding(paddigBetweenViewsIconPx, 0, paddigBetweenViewsIconPx, 0)
                val vertMargin =
                    appContext.resources.getDimension(R.dimen.list_item_icon_vertical_margin).toInt()
                val leftMargin =
                    appContext.resources.getDimension(R.dimen.list_item_icon_left_margin).toInt()
                // The left margin differs, and the vertical margin is reused for the top, right
                // and bottom.
                val lp = (v.imageThumb.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    setMargins(leftMargin, vertMargin, vertMargin, vertMargin)
                }
                v.imageThumb.layoutParams = lp
                v.imageThumbBg.visible(true)
                if (c.iconBackgroundIconUrl != null){
                    v.imageThumbBg.setPadding(c.iconBackgroundInset)
                    v.imageThumbBg.setImageDrawable(Icon(c.iconBackgroundIconUrl).getDrawable())
                } else {
                    v.imageThumbBg.setImageDrawable(null)
                }
                v.imageThumb.setPadding(c.iconInset)
                // Cancels any Glide request still aimed at this view, so a late thumbnail from an
                // earlier bind cannot overwrite the icon.
                GlideApp.with(appContext).clear(v.imageThumb)
                v.imageThumb.setImageDrawable(icon!!.getDrawable())
            }
        } else {
            //thumbnail

            v.progressBar.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(v.context, R.color.primaryEtColor), PorterDuff.Mode.SRC_IN)
            // The progress bar stays visible until the Glide listener or the placeholder path
            // hides it.
            v.progressBar.visibility = View.VISIBLE

            val vertMargin =
                appContext.resources.getDimension(R.dimen.list_item_thumbnail_vertical_margin).toInt()
            val leftMargin =
                appContext.resources.getDimension(R.dimen.list_item_thumbnail_left_margin).toInt()
            val lp = (v.imageThumb.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                setMargins(leftMargin, vertMargin, vertMargin, vertMargin)
            }
            v.imageThumb.layoutParams = lp
            val placeholderStr = "placeholder://"
            // The non-null assertion holds because the null and blank case was handled above. Any
            // URL with this prefix shows the same bundled placeholder, whatever follows the
            // prefix.
            if (thumbnailUrl!!.startsWith(placeholderStr)){
                //ZDE ZATERNUTI PLACEHOLDERU BEZ pripadneho RETRY
                val resourceName = thumbnailUrl!!.substring(placeholderStr.length)
                GlideApp.with(appContext).clear(v.imageThumb)
                v.imageThumb.setImageResource(R.drawable.placeholder)
                v.progressBar.visible(false)
            } else {

                //clear previous image before loading
                v.imageThumb.setImageDrawable(null)
                val obj = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                if (obj != null) {
                    // If PreparatorUtils returns a model object, Glide loads that. Otherwise the
                    // raw URL string is loaded below with the same options.
                    GlideApp.with(appContext).asBitmap().load(obj).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder) // skeleton UI
                        .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                        .listener(defaultListenerBitmap(v.progressBar))
                        .override(65.dp, Target.SIZE_ORIGINAL).dontTransform()
                        .into(v.imageThumb)
                } else {
                    GlideApp.with(appContext).asBitmap().load(thumbnailUrl!!).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                        .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                        .listener(defaultListenerBitmap(v.progressBar))
                        .override(65.dp, Target.SIZE_ORIGINAL).dontTransform()
                        .into(v.imageThumb)
                }

                v.imageThumb.setPadding(listOf(0))
            }
        }

        // Hiding the left image overrides whichever path ran above and fixes the row height at
        // 65dp.
        if (hideLeftIcon){
            v.imageThumb.visible(false)
            v.imageThumbBg.visible(false)
            v.container.layoutParams.height = 65.dp
        }
        v.imgArrow.visible(!hideArrowIconIcon)
        // An empty subtitle hides the view rather than leaving a blank line.
        if(subtitleText.length > 0){
            v.textSubtitle.visible(true)
            v.textSubtitle.text = subtitleText
        } else {
            v.textSubtitle.visible(false)
        }
    }

    //hides the progress bar once loading ends either way
    private fun defaultListenerBitmap(progressBar: View?) = object : RequestListener<Bitmap> {
        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            // Returning false leaves Glide to set the bitmap itself, or the error drawable in
            // onLoadFailed.
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?,
                                  isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }
    }

}
