/*
 * Names are saved in the fragment's state and read back with valueOf, so renaming one breaks
 * restoring.
 */
package cz.jalmevel.et_kutils.cameraPicker

/**
 * Flash setting of [CameraPickerFragment]; the user cycles through them in this order.
 */
enum class FlashMode {
    AUTO,
    ON,
    OFF
}
