/*
 * Puts the first chosen image's original path into MpItemCreateFragment's imagePickerPaths at
 * pickedKey, then redraws the form.
 */
package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.et_kutils.lets

class PickedImageCallback(val fragment: MpItemCreateFragment) : ImagePickerCallback {
    override fun onImagesChosen(images: List<ChosenImage>?) {
        // The block runs only with a non-null key and path. An existing entry at key is replaced;
        // with key equal to the size, the path is appended.
        lets(fragment.pickedKey, images?.firstOrNull()?.originalPath) { key: Int, path: String ->
            val list = fragment.imagePickerPaths
            if (list.size > key) {
                list.removeAt(key)
            }
            list.add(key, path)
        }

        fragment.showData()
    }

    override fun onError(img: String?) {
    }

}
