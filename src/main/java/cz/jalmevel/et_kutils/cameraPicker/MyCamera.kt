/*
 * Camera facing. Its name is saved across recreation and parsed back with valueOf.
 */
package cz.jalmevel.et_kutils.cameraPicker

/**
 * Which camera [CameraPickerFragment] opens first.
 */
enum class MyCamera {
    BACK,
    FRONT
}
