/*
 * Handles a photo change on one editor image widget: a widget backed by a URL adds that URL to
 * removedImageUrls, a locally picked one drops its path from imagePickerPaths, and the editor
 * redraws either way.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

class PickerWidgetDelegate(val imagePickWidget: ImagePickWidget2, val fragment: EditorItemFragment, val path: String?, val url: String?, val index: Int): IImagePicker2Delegate {

    override fun photoChanged(path: String?, thumbnailPath: String?) {
        if (imagePickWidget.imageUrl == null) {
            // For example, index 4 with 3 item photos and 1 removed URL removes position 4 - 3 + 1
            // = 2.
            fragment.imagePickerPaths.removeAt(index - (fragment.item?.photos?.size ?: 0) + fragment.removedImageUrls.size)
        } else {
            fragment.removedImageUrls.add(imagePickWidget.imageUrl!!)
        }
        fragment.showData()
    }
}
