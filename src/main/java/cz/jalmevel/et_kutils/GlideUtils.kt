/*
 * Wraps Glide requests behind entry points that take a URL, resource id or any model and send the
 * image to an ImageView, a SimpleTarget or only a listener. Each one builds a request from
 * GlideApp.with, then sets disk caching, placeholder and error drawables and a listener, then
 * starts the load with into or submit. When no listener is passed, defaultListener or
 * defaultListenerBitmap is used. Both hide the optional progress bar when the load ends, whether
 * it succeeds or fails, and return false so Glide still shows the result or the error drawable.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target

object GlideUtils {

    // Fetch into RequestListener drawable
    fun fetch(url: String, listener: RequestListener<Drawable>, appContext: Context) {
        val glideApp = GlideApp.with(appContext)
        // No view is given, so submit starts the load in the background and the returned future is
        // dropped; the caller gets the result only through listener.
        glideApp.load(url)
            .listener(listener)
            .submit()
    }

    // Fetch into bitmap
    fun loadIntoBitmap(
        url: String,
        simpleTargetBitmap: SimpleTarget<Bitmap>,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Bitmap> = defaultListenerBitmap(progressBar)
    ) {
        // progressBar is read only by the default listener, so a caller that passes its own
        // listener must hide the bar itself.
        val glideApp = GlideApp.with(appContext)
        val request = glideApp.asBitmap()
            .load(url)
        request.apply {
            diskCacheStrategy(DiskCacheStrategy.ALL)
            // The memory cache is skipped while the disk cache keeps both source and decoded data,
            // so each call decodes again from disk or network.
            skipMemoryCache(true)
            if (withPlaceholder)
                // With withPlaceholder false nothing is shown while loading, but the same drawable
                // still appears on failure.
                placeholder(R.drawable.placeholder)
            error(R.drawable.placeholder)
            listener(listener)
        }
        request.into(simpleTargetBitmap)
    }

    // Fetch into ImageView
    fun load(
        url: String,
        view: ImageView,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Drawable> = defaultListener(progressBar),
        cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL
    ) {
        val glideApp = GlideApp.with(appContext)
        val request = glideApp
            .load(url)
        request.apply {
            // Callers may pick a strategy here, such as NONE to refetch every time; the
            // resource-id overload below always uses ALL.
            diskCacheStrategy(cacheStrategy)
            skipMemoryCache(true)
            listener(listener)
        }
        request.apply {
            if (withPlaceholder)
                placeholder(R.drawable.placeholder)
            error(R.drawable.placeholder)
        }
        request.into(view)
    }

    /**
     * Same chain as the URL overload, with a resource id as the model and a fixed disk strategy.
     */
    fun load(
        res: Int,
        view: ImageView,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Drawable> = defaultListener(progressBar)
    ) {
        val glideApp = GlideApp.with(appContext)
        val request = glideApp
            .load(res)
        request.apply {
            diskCacheStrategy(DiskCacheStrategy.ALL)
            skipMemoryCache(true)
            listener(listener)
        }
        request.apply {
            if (withPlaceholder)
                placeholder(R.drawable.placeholder)
            error(R.drawable.placeholder)
        }
        request.into(view)
    }

    fun loadImageToView(
        obj: Any,
        imageView: ImageView,
        progressBar: View? = null,
        placeHolderRes: Int? = R.drawable.placeholder,
        applyBlock: (GlideRequest<Bitmap>) -> Unit
    ): GlideRequest<Bitmap> {
        val request = GlideApp.with(appContext)
            .asBitmap()
            .load(obj)
            .apply {
                diskCacheStrategy(DiskCacheStrategy.ALL)
                // A null placeHolderRes sets neither a placeholder nor an error drawable.
                placeHolderRes?.let { placeholder(it); error(it) }
                listener(defaultListenerBitmap(progressBar))
            }
        // applyBlock runs after the defaults, so options it sets override them, and before into,
        // so they apply to this load; the returned request has already been started.
        applyBlock.invoke(request)
        request.into(imageView)
        return request
    }

    fun loadImageToTarget(
        obj: Any,
        simpleTarget: SimpleTarget<Bitmap>,
        progressBar: View? = null,
        placeHolderRes: Int? = R.drawable.placeholder,
        applyBlock: (GlideRequest<Bitmap>) -> Unit
    ): GlideRequest<Bitmap> {
        // Same as loadImageToView but hands the bitmap to simpleTarget instead of a view.
        val request = GlideApp.with(appContext)
            .asBitmap()
            .load(obj)
            .apply {
                diskCacheStrategy(DiskCacheStrategy.ALL)
                placeHolderRes?.let { placeholder(it); error(it) }
                listener(defaultListenerBitmap(progressBar))
            }
        applyBlock.invoke(request)
        request.into(simpleTarget)
        return request
    }

    private fun defaultListener(progressBar: View?): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                progressBar?.visibility = View.GONE
                // Returning false lets Glide go on and show the error drawable on the target; true
                // would stop it.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                progressBar?.visibility = View.GONE
                return false
            }
        }
    }

    /**
     * Bitmap copy of defaultListener, needed because RequestListener is typed by resource class.
     */
    private fun defaultListenerBitmap(progressBar: View?): RequestListener<Bitmap> {
        return object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                progressBar?.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                progressBar?.visibility = View.GONE
                return false
            }
        }
    }
}
