/*
 * Shows a horizontal image carousel as one row of a RecyclerView list. bind sets the row height
 * and, when list is set, gives the row's ViewPager a new ImagePagerAdapter built from the widget's
 * current styling fields. The adapter inflates one card per SliderItem, styles it, fills its texts
 * and loads its image with Glide from the first usable source. The adapter copies the styling
 * values when it is built, so they must be set before bind runs for a change to show.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.engine.DiskCacheStrategy

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import java.util.ArrayList

class SlideWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var list: ArrayList<SliderItem>? = null
    override val viewLayoutId = R.layout.widget_slide

    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT
    var cornerRadiusPx = getDp(0f).toFloat()
    var spaceBetwenImagesPx = getDp(0)
    /**
     * Fraction of the pager's width that each page takes, so 0.4f shows two and a half cards at
     * once.
     */
    var pageWidthPercent = 0.4f
    var textGravity = Gravity.CENTER_VERTICAL
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("heightPx") fun setHeightPx(value: Int) { heightPx = value }
    @JvmName("cornerRadiusPx") fun setCornerRadiusPx(value: Float) { cornerRadiusPx = value }
    @JvmName("spaceBetwenImagesPx") fun setSpaceBetwenImagesPx(value: Int) { spaceBetwenImagesPx = value }

    /**
     * The cast assumes the item view's layout params are RecyclerView.LayoutParams and throws if
     * they are not.
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        itemView.layoutParams = (itemView.layoutParams as RecyclerView.LayoutParams).apply {
            height = heightPx
        }

        // When list is null, the pager keeps whatever adapter it already had.
        list?.let { list ->
            itemView.findViewById<ViewPager>(R.id.viewPager).adapter = ImagePagerAdapter(
                list,
                cornerRadiusPx,
                spaceBetwenImagesPx,
                pageWidthPercent,
                textGravity
            )
        }
    }





    data class SliderItem(var topText: String = "",
                          var bottomText: String = "",
                          var imagegRes: Int? = null,
                          var url: String? = null,
                          var path: String? = null,
                          var onClick: View.OnClickListener? = null)

    class ImagePagerAdapter(
        val listImagesRes: ArrayList<SliderItem>,
        val cornerRadiusPx: Float,
        val spaceBetweenImagesPx: Int,
        val pageWidth: Float = 0.40f,
        val textGravity: Int = Gravity.CENTER_VERTICAL) : PagerAdapter(){
        /**
         * Each page's key object is its own inflated view, because instantiateItem returns v, so
         * an identity check is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any) = `object` === view

        override fun getCount() = listImagesRes.size

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        /**
         * The same fraction applies to every position.
         */
        override fun getPageWidth(position: Int): Float {
            return pageWidth
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            // Inflating with a null parent ignores the root's layout params, so addView below
            // gives the page the container's default params.
            val v = LayoutInflater.from(container.context).inflate(R.layout.slider_view, null)
            val view = v.findViewById<CardView>(R.id.cardView)

            view.radius = cornerRadiusPx

            // Only the first card gets a left margin, but every card gets a right margin, so with
            // 8px spacing the row starts with an 8px gap and each pair of cards is 8px apart.
            if(position == 0)
                (v.findViewById<CardView>(R.id.cardView).layoutParams as? FrameLayout.LayoutParams)?.apply {
                    leftMargin = spaceBetweenImagesPx
                }

            (v.findViewById<CardView>(R.id.cardView).layoutParams as? FrameLayout.LayoutParams)?.apply {
                rightMargin = spaceBetweenImagesPx
            }

            v.findViewById<LinearLayout>(R.id.textLinearLayout)?.apply {
                gravity = textGravity
            }

            // isNullOrBlank also hides the top text when it holds only whitespace.
            if(listImagesRes[position].topText.isNullOrBlank())
                v.findViewById<TextView>(R.id.topTextView).visible(false)
            else {
                v.findViewById<TextView>(R.id.topTextView).visible(true)
                v.findViewById<TextView>(R.id.topTextView).text = listImagesRes[position].topText
            }

            // The bottom text is always set, even when empty, so the view never keeps text from
            // its layout.
            v.findViewById<TextView>(R.id.bottomTextView).text = listImagesRes[position].bottomText


            // Image source priority: resource, then local file, then URL
            if(listImagesRes[position].imagegRes != null) {
                GlideUtils.load(
                    listImagesRes[position].imagegRes!!,
                    v.findViewById<AppCompatImageView>(R.id.appCompactImageView),
                    null,
                    getAppContext(),
                    true
                )
            } else if(!listImagesRes[position].path.isNullOrBlank() &&
                PreparatorUtils.getLocalFilePath(listImagesRes[position].path!!) != null){
                val path = PreparatorUtils.getLocalFilePath(listImagesRes[position].path!!)
                if(path != null) {
                    GlideApp.with(getAppContext())
                        .asBitmap()
                        .load(path)
                        .apply {
                            diskCacheStrategy(DiskCacheStrategy.ALL)
                            // Files are cached on disk but not in memory.
                            skipMemoryCache(true)
                            placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            error(cz.jalmevel.et_kutils.R.drawable.placeholder)

                            // into runs inside apply on the request builder and starts the load,
                            // with the placeholder shown while loading and on error.
                            into(v.findViewById<AppCompatImageView>(R.id.appCompactImageView))
                        }
                }
            }
            else if(!listImagesRes[position].url.isNullOrBlank()) {
                // When no source is set, the image view shows whatever its layout defines.
                GlideUtils.load(
                    listImagesRes[position].url ?: "",
                    v.findViewById<AppCompatImageView>(R.id.appCompactImageView),
                    null,
                    getAppContext(),
                    true
                )
            }

            v.findViewById<CardView>(R.id.cardView).setOnClickListener(listImagesRes[position].onClick)

            // PagerAdapter requires the page to be added to the container here, and destroyItem
            // removes it again.
            container.addView(v)
            return v
        }
    }
}
