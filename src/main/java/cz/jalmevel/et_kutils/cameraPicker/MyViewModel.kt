/*
 * Holds LiveData shared between the picker screens: two Boolean flags and the list of saved image
 * URIs. Each setter assigns `value`, so it must be called on the main thread.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MyViewModel : ViewModel() {
    val end: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val toGal: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val finishedImagesLive: MutableLiveData<ArrayList<Uri>> by lazy { MutableLiveData<ArrayList<Uri>>() }



    fun setEnd(boolean: Boolean) {
        end.value = boolean
    }

    fun setToGal(boolean: Boolean) {
        toGal.value = boolean
    }

    fun addToFinishedImages(list:ArrayList<Uri>) {
        // The list is replaced, not appended to, so observers receive exactly the list that was
        // passed in.
        finishedImagesLive.value = list
        finishedImagesLive.value!!.size
    }
}
