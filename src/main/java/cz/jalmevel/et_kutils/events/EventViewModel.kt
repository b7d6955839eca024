/*
 * Holds the event being filled in and its picked position.
 */
package cz.jalmevel.et_kutils.events

import android.location.Location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the event form. It outlives a configuration change, and the location picker posts the
 * picked position here.
 */
class EventViewModel : ViewModel() {
    /**
     * Starts as an empty event with empty photo lists.
     */
    var event: Event = Event()

    /**
     * GPS position, from the device or from the map picker.
     */
    val position = MutableLiveData<Location>()
}
