/*
 * Reacts to a change in one image slot of MpItemCreateFragment. A slot holding a locally picked
 * file is dropped from imagePickerPaths, and a slot showing a server image has its URL queued in
 * removedImageUrls. After either change it redraws the form.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

class MpItemImagePickerDelegate(val imagePickWidget: ImagePickWidget2, val fragment: MpItemCreateFragment, val path: String, val url: String, val index: Int) : IImagePicker2Delegate {

    override fun photoChanged(path: String?, thumbnailPath: String?) {
        if (imagePickWidget.getImageUrl() == null) {
            // Example: index 3, two item images and one removed URL give 3 - 2 + 1 = 2.
            fragment.imagePickerPaths.removeAt(index - (fragment.item?.images?.size ?: 0) + fragment.removedImageUrls.size)
        } else {
            fragment.removedImageUrls.add(imagePickWidget.getImageUrl()!!)
        }
        fragment.showData()

    }
}
