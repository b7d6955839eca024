/*
 * Holds one defect and its picked positions for the defect form.
 */
package cz.jalmevel.et_kutils.defects

import android.location.Location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the defect form. It outlives a configuration change, and the location picker posts the
 * picked position here.
 */
class DefectViewModel : ViewModel() {
    /**
     * Starts as a new, empty defect whose id is the creation time.
     */
    var defect: Defect = Defect()

    /**
     * GPS position, from the device or from the map picker.
     */
    val position = MutableLiveData<Location>()

    /**
     * Position on an indoor map.
     */
    val xyPosition = MutableLiveData<MapBoxPosition>()
}
