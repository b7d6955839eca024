/*
 * Wraps a camera picker and a gallery picker from the multipicker library for one fragment, and
 * both report images to the same callback. A setup method must run before the matching pick
 * method, which dereferences its picker with !!. The camera pick returns a path that
 * saveInstanceState and loadInstanceState carry across recreation. handleOnActivityResult rebuilds
 * a missing picker before passing the result to it.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.core.ImagePickerImpl

class EternalPickerHelper(
    private val fragment: Fragment,
    private val imagePickerCallback: ImagePickerCallback

    )  {
    private var cameraImagePicker: CameraImagePicker? = null
    private var imagePicker: ImagePicker? = null
    private var pickerPath: String? = null
    /**
     * Read only inside setupImagePicker, so a change affects only pickers set up afterwards.
     */
    var maxSize: Int = 1024


    fun pickGallery() {
        imagePicker!!.pickImage()
    }

    fun pickCamera() {
        // The returned path is kept so it can be saved in the bundle and later passed to
        // reinitialize.
        pickerPath = cameraImagePicker!!.pickImage()
    }

    fun setupGalleryPicker() {
        imagePicker =  ImagePicker(fragment)
        setupImagePicker(imagePicker!!)
    }

    fun setupCameraPicker(reinit: Boolean = false) {
        cameraImagePicker = CameraImagePicker(fragment)

        setupImagePicker(cameraImagePicker!!)

        if (reinit) {
            cameraImagePicker!!.reinitialize(pickerPath)
        }
    }

    private fun setupImagePicker(imagePicker: ImagePickerImpl) {
        imagePicker.setCacheLocation(400)
        imagePicker.setImagePickerCallback(imagePickerCallback)
        imagePicker.shouldGenerateMetadata(false)
        imagePicker.ensureMaxSize(maxSize, maxSize)
        imagePicker.setQuality(100)

    }

    fun handleOnActivityResult(requestCode:Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, and request codes other than the two picker codes, are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraImagePicker == null) {
                    // If no camera picker exists when the result arrives, a new one is built and
                    // reinitialized with the stored pickerPath, so loadInstanceState should run
                    // before this.
                    setupCameraPicker(true)
                }
                cameraImagePicker?.submit(data)
            } else if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                if (imagePicker == null) {
                    setupGalleryPicker()
                }
                imagePicker?.submit(data)
            }
        }
    }

    fun saveInstanceState(outState: Bundle) {
        // The key must match the one read in loadInstanceState.
        outState.putString("picker_path", pickerPath)
    }

    fun loadInstanceState(savedInstanceState: Bundle?) {
        // pickerPath stays unchanged when there is no bundle or no saved key.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            pickerPath = savedInstanceState.getString("picker_path")
        }
    }

}
