/*
 * Gates delivery with one flag: setValue raises pending before dispatching, and each observer is
 * wrapped so it passes a value on only if it clears that flag first.
 */
package cz.jalmevel.et_kutils.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that delivers each set value once: an observer registered later, or re-subscribing
 * after a configuration change, does not get the old value again.
 * Only one observer is notified of a change.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Raised before the dispatch that reads it; with no active observer the value stays
        // pending for the first one to become active.
        pending.set(true)
        super.setValue(t)
    }
}
