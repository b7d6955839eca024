/*
 * Adds observeOnce, which registers a forever observer that forwards only the first change it
 * receives and then removes itself, so no lifecycle owner is needed.
 */
@file:JvmName("LiveDataUtilsKt")

package cz.jalmevel.et_kutils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            observer.onChanged(t)
            removeObserver(this)
        }
    })
}
