/*
 * Inflates a pager layout, attaches an adapter that creates one page per photo, and registers
 * itself for page changes. The adapter asks the subclass for photoCount and calls loadPhoto with
 * each new page's views. Only the scroll callbacks are stubbed here, so a subclass must implement
 * onPageSelected. The pager reference lives only while the view exists.
 */
package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView

/**
 * Full screen pager of zoomable photos. Subclasses say how many photos there are and load each
 * page's photo; the page change is reported through [onPageSelected].
 */
abstract class AbstractPhotoPagerFragment : Fragment(), ViewPager.OnPageChangeListener {

    /**
     * Set between onCreateView and onDestroyView.
     */
    var viewPager: HackyViewPager? = null

    /**
     * The adapter returns this value from getCount. If it changes,
     * viewPager?.adapter?.notifyDataSetChanged() must be called, or ViewPager throws.
     */
    abstract val photoCount: Int

    /**
     * Loads the photo at [position] into a newly created page; the progress bar is shown until the
     * subclass hides it.
     */
    abstract fun loadPhoto(photoView: PhotoView, txtCaption: TextView, position: Int, progressBar: ProgressBar)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_photo_pager, container, false)
        viewPager = v.findViewById(R.id.viewPager)
        // Each new view gets a fresh adapter, so no pages outlive the view hierarchy they belong
        // to.
        viewPager?.adapter = PhotoAdapter()
        viewPager?.addOnPageChangeListener(this)
        return v
    }

    override fun onDestroyView() {
        // The listener is removed and the reference cleared so that the fragment does not hold the
        // destroyed views.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = null
        super.onDestroyView()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * One page per photo, each inflated when the pager needs it.
     */
    private inner class PhotoAdapter : PagerAdapter() {
        override fun getCount(): Int = photoCount

        /**
         * Each page's key is its View, the same object instantiateItem returns.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The page is inflated unattached and then added with addView, because the pager must
            // hold the page before it is returned.
            val page = LayoutInflater.from(container.context).inflate(R.layout.item_photo_pager, container, false)
            loadPhoto(
                page.findViewById(R.id.photoView),
                page.findViewById(R.id.captionTextView),
                position,
                page.findViewById(R.id.photoProgressBar)
            )
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Nothing is recycled, so a page that is revisited is inflated and loaded again.
            container.removeView(obj as View)
        }
    }
}
