/*
 * Pairs a status with optional data and message. The companion builds the usual states, and
 * observeOnceWhenFinished follows a resource LiveData until loading ends.
 */
package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Data with its loading state; [message] holds the error text (usually the server's error body).
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        /**
         * Arguments come as status, message, data, while the constructor takes status, data,
         * message.
         */
        fun <T> error(status: Status, msg: String?, data: T?): Resource<T> = Resource(status, data, msg)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}

/**
 * Observes until the resource has finished loading: every value reaches the observer, and the
 * observer is removed after the first one whose status is not LOADING.
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, observer: Observer<in Resource<T>>) {
    // E.g. LOADING then SUCCESS: both reach the observer, and it is removed right after SUCCESS,
    // so later values are not passed on.
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(t: Resource<T>) {
            observer.onChanged(t)
            if (t.status != Status.LOADING) {
                removeObserver(this)
            }
        }
    })
}

/** Plain-function form of [observeOnceWhenFinished], as some callers write it. */
@JvmName("observeOnceWhenFinishedOf")
fun <T> observeOnceWhenFinished(liveData: LiveData<Resource<T>>, owner: LifecycleOwner, observer: Observer<in Resource<T>>) =
    liveData.observeOnceWhenFinished(owner, observer)
