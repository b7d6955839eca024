/*
 * Preset photo size limits in px, width before height. CUSTOM has no limits of its own.
 */
package cz.jalmevel.et_kutils.cameraPicker

/**
 * Largest size of a saved photo in px; CUSTOM takes maxWidth and maxHeight from [PhotoProperties].
 */
enum class PhotoResolution(val width: Int?, val height: Int?) {
    SD(640, 480),
    HD(1280, 720),
    FULL_HD(1920, 1080),
    CUSTOM(null, null)
}
