/*
 * Told of ImagePickWidget2's new image and thumbnail paths, both null on delete.
 */
package cz.jalmevel.cityguide.widget

interface IImagePicker2Delegate {
    fun photoChanged(imagePath: String?, thumbnailPath: String?)
}
