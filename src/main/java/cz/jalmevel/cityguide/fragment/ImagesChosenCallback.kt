/*
 * Stores the picked image for one editor slot: the original path of the first chosen image goes
 * into imagePickerPaths at index pickedKey, then the editor is redrawn.
 */
package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.et_kutils.lets

class ImagesChosenCallback(private val fragment: EditorItemFragment) : ImagePickerCallback {
    override fun onError(message: String?) {

    }

    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        fragment.pickedKey.lets(images?.firstOrNull()?.originalPath) { key, path ->
            if (fragment.imagePickerPaths.size > key) fragment.imagePickerPaths.removeAt(key)
            fragment.imagePickerPaths.add(key, path)
        }
        fragment.showData()
    }
}
