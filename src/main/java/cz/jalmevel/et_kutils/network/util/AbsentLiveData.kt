/*
 * Each create call builds a new instance; its only value, null, is posted at construction and
 * reaches observers after main-thread dispatch.
 */
package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData

/**
 * A LiveData that holds null, for switchMap branches with nothing to load.
 */
class AbsentLiveData<T : Any?> private constructor() : LiveData<T>() {
    init {
        // postValue, as the constructor may run off the main thread.
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
