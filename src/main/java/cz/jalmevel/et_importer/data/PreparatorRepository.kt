/*
 * Template for content imports. Subclasses supply the download call, the stored update URL, a
 * default URL and the database write. import reads the update URL once, chooses the URL to fetch,
 * and importCustomUrl observes the download with the owner's lifecycle, handling only the first
 * response. handleResponse then saves on the IO dispatcher and switches back to Main for the
 * callbacks. importSilently runs the same chain from any thread by posting it to the main looper,
 * and it only logs the result.
 */
package cz.jalmevel.et_importer.data

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.gumyns.retrofit_progress.ProgressListener
import timber.log.Timber

/**
 * Imports preparator content: downloads the XML from a URL through [importLiveDataCall], hands the
 * parsed response to [saveResponseToDB] off the main thread and then reports on the main thread.
 * Callbacks get (errorCode, errorMessage); both are null when the import succeeded.
 */
abstract class PreparatorRepository<T : Any> {

    /**
     * Downloads and parses the XML at the given URL, reporting downloaded bytes to the listener.
     */
    abstract val importLiveDataCall: (String, ProgressListener?) -> LiveData<ApiResponse<T>>

    /**
     * Stored URL of the next update; null until an import brought one.
     */
    abstract val updateContentUrlLiveData: LiveData<String>

    /**
     * URL imported while no update URL is stored.
     */
    abstract val defaultUrl: String

    /**
     * Writes a parsed import into the database. Called off the main thread.
     */
    abstract fun saveResponseToDB(response: T)

    /**
     * Imports from the stored update URL, or from [defaultUrl] when none is stored. Must be called
     * on the main thread; the result is delivered while [owner] is started.
     */
    fun import(
        owner: LifecycleOwner,
        callback: (Int?, String?) -> Unit,
        onSuccess: () -> Unit,
        progressListener: ProgressListener? = null
    ) {
        // The stored URL is read once through observeOnce, and getImportUrl turns a null or blank
        // value into defaultUrl.
        updateContentUrlLiveData.observeOnce(Observer { updateUrl ->
            importCustomUrl(getImportUrl(updateUrl), owner, callback, onSuccess, progressListener)
        })
    }

    /**
     * Imports from [url]. On success [onSuccess] runs first, then [callback] with (null, null); on
     * failure only [callback] runs, with the HTTP code (if any) and the message.
     */
    fun importCustomUrl(
        url: String,
        owner: LifecycleOwner,
        callback: (Int?, String?) -> Unit,
        onSuccess: () -> Unit,
        progressListener: ProgressListener? = null
    ) {
        val liveData = importLiveDataCall(url, progressListener)
        liveData.observe(owner, object : Observer<ApiResponse<T>> {
            override fun onChanged(response: ApiResponse<T>?) {
                // Removing the observer on the first change means only one response is handled. If
                // the owner is destroyed before a response arrives, LiveData drops the observer
                // and neither callback runs.
                liveData.removeObserver(this)
                handleResponse(response, callback, onSuccess)
            }
        })
    }

    /**
     * Background update with no screen to report to (e.g. from a worker); may be called from any
     * thread, the outcome is only logged.
     */
    fun importSilently() {
        // LiveData may only be observed on the main thread, so the whole chain is posted there,
        // which makes this method callable from a worker.
        Handler(Looper.getMainLooper()).post {
            updateContentUrlLiveData.observeOnce(Observer { updateUrl ->
                importLiveDataCall(getImportUrl(updateUrl), null).observeOnce(Observer { response ->
                    handleResponse(response,
                        { errorCode, errorMsg ->
                            if (errorCode != null || !errorMsg.isNullOrBlank()) Timber.e("Silent update failed: $errorCode $errorMsg")
                        },
                        { Timber.i("Silent update done") })
                })
            })
        }
    }

    /**
     * A blank URL counts as missing too, so "" and "  " both lead to defaultUrl.
     */
    private fun getImportUrl(updateUrl: String?): String = if (updateUrl.isNullOrBlank()) defaultUrl else updateUrl

    private fun handleResponse(response: ApiResponse<T>?, callback: (Int?, String?) -> Unit, onSuccess: () -> Unit) {
        when (response) {
            is ApiSuccessResponse -> GlobalScope.launch(Dispatchers.IO) {
                // A failed save is reported like a failed download, with the exception's message.
                val error = try {
                    saveResponseToDB(response.body)
                    null
                } catch (e: Exception) {
                    Timber.e(e)
                    // Falling back to toString keeps a failed save from reporting a null message,
                    // which callers would read as success.
                    e.message ?: e.toString()
                }
                // The callbacks run on Main so callers can update views. The coroutine runs in
                // GlobalScope, so the save and the callbacks go ahead even after the owner is
                // gone.
                withContext(Dispatchers.Main) {
                    if (error == null) onSuccess()
                    callback(null, error)
                }
            }
            is ApiErrorResponse -> callback(response.errorCode, response.errorMessage)
            // A response without a body brings nothing to save.
            else -> callback(null, null)
        }
    }
}
