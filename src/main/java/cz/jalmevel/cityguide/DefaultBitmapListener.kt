package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * @param progressBar - link to the view, that should be hidden after resource is ready or its loading fails (eg. progress bar in the middle of data source)
 * @param errorCallback - optional callback, invoked when loading fails
 */
class DefaultBitmapListener {
    companion object {
        fun instance(progressBar: View?, errorCallback: (() -> Unit)? = null): RequestListener<Bitmap> {
            return object : RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Glide may call this off the main thread, so the view change is posted to the
                    // main dispatcher.
                    GlobalScope.launch(Dispatchers.Main) {
                        progressBar?.visibility = View.GONE
                    }
                    // Returning false lets Glide still deliver the bitmap to the target.
                    return false
                }
    
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    GlobalScope.launch(Dispatchers.Main) {
                        progressBar?.visibility = View.GONE
                        // Runs after the progress view is hidden, on the main thread.
                        errorCallback?.invoke()
                    }
                    // False keeps Glide's own error handling, such as an error placeholder, on the
                    // target.
                    return false
                }
            }
        }
    }

}
