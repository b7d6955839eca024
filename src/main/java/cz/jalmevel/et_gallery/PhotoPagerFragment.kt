/*
 * A photo pager that reads a list of Photo objects and a selected id from its arguments, opens at
 * the matching page and keeps an "n/total" counter up to date. newInstance packs the arguments.
 * loadData must run before super.onCreateView so that photos and photoCount reflect the arguments
 * while the superclass sets up its view. loadPhoto loads each page with Glide, from a local path
 * with the disk cache off or otherwise from the url. The selected photo's caption is delayed until
 * after the postponed enter transition starts. When CHANGE_ORIENTATION is set, the activity
 * switches to sensor orientation and the previous orientation is restored in onDestroyView.
 */
package cz.jalmevel.et_gallery

import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import cz.jalmevel.et_kutils.GlideUtils
import java.io.Serializable

class PhotoPagerFragment : AbstractPhotoPagerFragment() {

    /**
     * The requested orientation saved before switching to sensor; null means there is nothing to
     * restore.
     */
    var oldOrientation: Int? = null

    /**
     * Empty until loadData replaces it with the list taken from the arguments.
     */
    private var photos: List<Photo> = ArrayList()


    /**
     * Serializable so that the list can be passed in the argument Bundle.
     */
    class Photo : Serializable {
        var id: Long? = null
        var path: String? = null
        var url: String? = null
        var thumbUrl: String? = null
        var title: String? = null

        companion object {
            private const val serialVersionUID = 1L
        }
    }


    override val photoCount: Int
        get() = photos.size

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        loadData()

        val v = super.onCreateView(inflater, container, savedInstanceState)

        // getLong returns 0 when the key is missing. For photo ids 5, 9 and 12 with 9 selected,
        // the pager starts at index 1. Photos with a null id never match.
        val selectedId = if (arguments != null) arguments!!.getLong(PARAM_SELECTED_ID) else 0L
        val size = photos.size
        for (i in 0 until size) {
            val photo = photos[i]
            if (photo.id != null && selectedId == photo.id) {
                viewPager!!.currentItem = i
                break
            }
        }

        refresh()
        return v
    }

    override fun onDestroyView() {
        // Restores the orientation only when onActivityCreated changed it and recorded the
        // previous value.
        if (arguments != null && arguments!!.getBoolean(CHANGE_ORIENTATION) && oldOrientation != null && activity != null) {
            activity!!.requestedOrientation = oldOrientation!!
        }

        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Retaining the instance keeps oldOrientation across the activity recreation that the
        // orientation change can cause.
        retainInstance = true
        if (arguments != null && arguments!!.getBoolean(CHANGE_ORIENTATION)) {
            oldOrientation = if (activity != null) activity!!.requestedOrientation else null
            if (activity != null) {
                activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
        // By this point the fragment's view is set, so this call shows the counter for the initial
        // page.
        refresh()
    }

    fun refresh() {
        // The counter is 1-based: index 1 of 3 photos shows "2/3". Nothing happens while the view
        // is null.
        view?.findViewById<TextView>(R.id.counterTextView)?.text =
            "${viewPager!!.currentItem + 1}/${photos.size}"
    }

    /**
     * Throws NullPointerException when the arguments or the photo list are missing, so the
     * fragment has to be created through newInstance.
     */
    fun loadData() {
        photos = if (arguments != null) {
            arguments!!.getSerializable(PARAM_PHOTOS) as List<Photo>?
                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<cz.jalmevel.et_gallery.PhotoPagerFragment.Photo>")
        } else {
            throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<cz.jalmevel.et_gallery.PhotoPagerFragment.Photo>")
        }

    }

    /**
     * Every page change updates the counter.
     */
    override fun onPageSelected(position: Int) {
        refresh()
    }

    override fun loadPhoto(photoView: PhotoView, txtCaption: TextView, position: Int, progressBar: ProgressBar) {
        val photo = photos[position]
        val selectedId = if (arguments != null) arguments!!.getLong(PARAM_SELECTED_ID) else 0L

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The name is unique for each photo id, so a shared-element transition can pair this
            // view with another view that has the same name.
            photoView.transitionName = "photo_${photo.id}"
        }

        val listener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // Only the selected photo gets the delayed caption. This happens on failure as
                // well, so the caption still appears when loading fails.
                if (photo.id != null &&
                    photo.id == selectedId &&
                    photo.title != null
                ) {

                    transationPostDelay(txtCaption, photo.title!!)
                }

                progressBar.setVisibility(View.GONE)
                // Returning false lets Glide carry on with its default handling of the target.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {

                if (photo.id != null &&
                    photo.id == selectedId &&
                    photo.title != null
                ) {
                    transationPostDelay(txtCaption, photo.title!!)
                }

                progressBar.setVisibility(View.GONE)
                return false
            }
        }
        // A local path is loaded with DiskCacheStrategy.NONE; otherwise the url is used with
        // GlideUtils' defaults, and a null url is passed as an empty string.
        if (photo.path != null)

            GlideUtils.load(photo.path ?: "",
                photoView, null, activity!!.applicationContext, false, listener, DiskCacheStrategy.NONE)
        else
            GlideUtils.load(photo.url ?: "",
                photoView, null, activity!!.applicationContext, false, listener)

        // Photos other than the selected one get their caption immediately, while the selected one
        // waits for the listener.
        if (photo.id == null || photo.id != selectedId) {
            txtCaption.text = photo.title
        }
    }

    /**
     * Starts the postponed enter transition, then sets the caption 600 ms later through a Handler
     * on the current thread's looper.
     */
    fun transationPostDelay(txt: TextView, photoTitle: String) {

        startPostponedEnterTransition()
        val handler = Handler()
        handler.postDelayed(
            {
                txt.text = photoTitle
            }, 600
        )
    }

    companion object {
        private const val PARAM_PHOTOS = "PARAM_PHOTOS"
        private const val CHANGE_ORIENTATION = "CHANGE_ORIENTATION"
        private const val PARAM_SELECTED_ID = "PARAM_SELECTED_ID"

        fun newInstance(
            photos: ArrayList<Photo>,
            selectedPhotoId: Long,
            changeOrientation: Boolean = false
        ): PhotoPagerFragment {
            val f = PhotoPagerFragment()
            val b = Bundle()
            b.putSerializable(PARAM_PHOTOS, photos)
            // Stored with putSerializable as a boxed Long, which getLong reads back.
            b.putSerializable(PARAM_SELECTED_ID, selectedPhotoId)
            b.putBoolean(CHANGE_ORIENTATION, changeOrientation)
            f.arguments = b
            return f
        }
    }
}
