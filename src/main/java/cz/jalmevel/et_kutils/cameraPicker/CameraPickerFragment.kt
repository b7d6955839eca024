/*
 * Camera capture screen built on the old android.hardware.Camera API. The camera opens only once
 * the preview surface exists and the fragment is resumed. It is released on pause or when the
 * surface goes away. openCamera also asks for the camera permission and retries when it is
 * granted. Each capture is decoded, rotated upright, saved and added to taken, which survives
 * recreation together with the facing and flash choices. Finished photo lists and the request to
 * close go to the ViewModel shared with the host activity.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.et_kutils.R

/**
 * Camera screen of [CameraActivity]: a live preview with buttons to take a photo, switch camera,
 * change the flash and close. Each photo is saved through [ImageOptions]; in single mode the first
 * photo finishes the picker, otherwise "Hotovo" hands over all photos taken so far.
 * Results go to the activity's [MyViewModel].
 */
@Suppress("DEPRECATION")
class CameraPickerFragment : Fragment(), SurfaceHolder.Callback {

    companion object {
        private const val ARG_PHOTO_PROPERTIES = "photoProperties"
        private const val ARG_CAMERA_SETTINGS = "cameraSettings"
        /**
         * Request code of the camera permission request, checked in onRequestPermissionsResult.
         */
        private const val RC_CAMERA = 9998

        /**
         * The way to create the fragment: onCreate requires both arguments and throws without
         * them.
         */
        fun newInstance(photoProperties: PhotoProperties, cameraSettings: CameraSettings): CameraPickerFragment {
            return CameraPickerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PHOTO_PROPERTIES, photoProperties)
                    putParcelable(ARG_CAMERA_SETTINGS, cameraSettings)
                }
            }
        }
    }

    private lateinit var photoProperties: PhotoProperties
    private lateinit var cameraSettings: CameraSettings
    private lateinit var model: MyViewModel

    /**
     * Non-null only between a successful Camera.open and releaseCamera. openCamera checks it to
     * avoid opening twice.
     */
    private var camera: Camera? = null
    /**
     * Stays -1 until a camera is found. The rotation helpers read the info of this id.
     */
    private var cameraId = -1
    private var facing = MyCamera.BACK
    private var flashMode = FlashMode.AUTO
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Set while a capture runs, so repeated taps start no second takePicture. After a saved
     * single-mode photo it stays set, so no further capture starts.
     */
    private var takingPicture = false

    /** Photos taken so far, kept across recreation of the fragment. */
    private val taken = ArrayList<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoProperties = requireArguments().getParcelable(ARG_PHOTO_PROPERTIES)!!
        cameraSettings = requireArguments().getParcelable(ARG_CAMERA_SETTINGS)!!
        // Scoped to the activity, so the activity sees the same instance and the results posted to
        // it.
        model = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)

        // After recreation the saved choices win over the initial settings.
        facing = savedInstanceState?.getString("facing")?.let { MyCamera.valueOf(it) } ?: cameraSettings.myCamera
        flashMode = savedInstanceState?.getString("flash")?.let { FlashMode.valueOf(it) } ?: cameraSettings.myFlashMode
        // Restores the photos taken before recreation. On first creation the list stays empty.
        savedInstanceState?.getParcelableArrayList<Uri>("taken")?.let { taken.addAll(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_camera_picker, container, false)

        // The surface callbacks drive opening and releasing the camera.
        view.findViewById<SurfaceView>(R.id.cameraSurfaceView)!!.holder.addCallback(this)

        view.findViewById<ImageButton>(R.id.takePictureButton)!!.setOnClickListener { takePicture() }
        view.findViewById<ImageButton>(R.id.closeButton)!!.setOnClickListener { model.setEnd(true) }

        view.findViewById<ImageButton>(R.id.switchCameraButton)!!.apply {
            // Switching needs both permission in the settings and a second camera.
            visibility = if (cameraSettings.allowChangeCamera && Camera.getNumberOfCameras() > 1) View.VISIBLE else View.GONE
            setOnClickListener { switchCamera() }
        }

        view.findViewById<Button>(R.id.flashButton)!!.setOnClickListener {
            // Cycles through the enum in declaration order: OFF has ordinal 2, and (2 + 1) % 3 = 0
            // wraps to AUTO.
            flashMode = FlashMode.values()[(flashMode.ordinal + 1) % FlashMode.values().size]
            applyFlashMode()
            updateButtons()
        }

        view.findViewById<Button>(R.id.doneButton)!!.setOnClickListener {
            // Hands over a copy, so photos taken later do not change the list already given.
            model.addToFinishedImages(ArrayList(taken))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the flash label and the done button once the view exists, because updateButtons
        // does nothing before that.
        updateButtons()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("facing", facing.name)
        outState.putString("flash", flashMode.name)
        // Uri is Parcelable, so the list fits in the bundle.
        outState.putParcelableArrayList("taken", taken)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the surface usually does not exist yet, so surfaceCreated opens the
        // camera. After a pause the surface may still be there, so the camera is reopened here.
        if (surfaceHolder != null) openCamera()
    }

    override fun onPause() {
        // Released on every pause, so the camera is held only while the screen is resumed.
        releaseCamera()
        super.onPause()
    }

    // region SurfaceHolder.Callback

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceHolder = holder
        // Nothing to restart while the camera is closed, since openCamera sets the display when it
        // opens it.
        val cam = camera ?: return
        try {
            // The preview is stopped before its display is replaced.
            cam.stopPreview()
            cam.setPreviewDisplay(holder)
            cam.startPreview()
        } catch (e: Exception) {
            // the preview restarts on the next surface change or resume
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera does not outlive its surface. A null surfaceHolder also keeps openCamera
        // waiting until a new surface arrives.
        surfaceHolder = null
        releaseCamera()
    }

    // endregion

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RC_CAMERA) return
        // An empty result means the request was interrupted, and it is treated like a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            // Without the camera there is nothing to pick from.
            model.setEnd(true)
        }
    }

    private fun openCamera() {
        // Called from both onResume and surfaceCreated. These checks turn the extra call into a
        // no-op and wait until both conditions hold.
        if (camera != null || surfaceHolder == null || !isAdded) return
        val ctx = context ?: return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once, and onRequestPermissionsResult calls openCamera again after a
            // grant.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), RC_CAMERA)
            return
        }

        // May fall back to a camera facing the other way when none faces the wanted way.
        cameraId = findCameraId(facing)
        if (cameraId < 0) {
            Toast.makeText(ctx, R.string.camera_unavailable_kutils, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val cam = Camera.open(cameraId)
            camera = cam
            // Relies on cameraId being set above, because previewRotation reads that camera's
            // info.
            cam.setDisplayOrientation(previewRotation())
            // Runs after camera is assigned, since applyFlashMode does nothing while camera is
            // null.
            applyFlashMode()
            cam.setPreviewDisplay(surfaceHolder)
            cam.startPreview()
        } catch (e: Exception) {
            // Frees a camera that opened but failed to start, and clears camera so a later
            // openCamera can retry.
            releaseCamera()
            Toast.makeText(ctx, R.string.camera_unavailable_kutils, Toast.LENGTH_SHORT).show()
        }
        updateButtons()
    }

    private fun releaseCamera() {
        camera?.let {
            try {
                it.stopPreview()
            } catch (e: Exception) {
                // the preview was not running
            }
            // release runs even when stopPreview failed.
            it.release()
        }
        camera = null
        // Clears a capture in flight, so the next opened camera accepts taps.
        takingPicture = false
    }

    private fun switchCamera() {
        facing = if (facing == MyCamera.BACK) MyCamera.FRONT else MyCamera.BACK
        // Released first, because openCamera returns early while a camera is held.
        releaseCamera()
        openCamera()
    }

    /** Returns the id of the first camera facing that way, or any camera when there is none. */
    private fun findCameraId(which: MyCamera): Int {
        val wanted = if (which == MyCamera.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        for (i in 0 until count) {
            Camera.getCameraInfo(i, info)
            if (info.facing == wanted) return i
        }
        // Gives -1 only when the device has no camera at all, and openCamera then shows a toast.
        return if (count > 0) 0 else -1
    }

    private fun displayDegrees(): Int {
        // Without an activity the display counts as unrotated.
        val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /** Rotation of the preview so it shows upright on the screen. */
    private fun previewRotation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        // Front example: sensor 270 and display 0 give (360 - 270 % 360) % 360 = 90. Back example:
        // sensor 90 and display 90 give (90 - 90 + 360) % 360 = 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so its rotation is compensated the other way.
            (360 - (info.orientation + displayDegrees()) % 360) % 360
        } else {
            (info.orientation - displayDegrees() + 360) % 360
        }
    }

    /** Rotation of the captured JPEG so the saved photo is upright. */
    private fun pictureRotation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        // Unlike the preview, the front picture is not mirror-compensated: sensor 270 and display
        // 0 give 270 here, while the preview used 90.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + displayDegrees()) % 360
        } else {
            (info.orientation - displayDegrees() + 360) % 360
        }
    }

    private fun applyFlashMode() {
        // Before the camera opens, the choice is only stored, and openCamera applies it later.
        val cam = camera ?: return
        try {
            val params = cam.parameters
            val mode = when (flashMode) {
                FlashMode.AUTO -> Camera.Parameters.FLASH_MODE_AUTO
                FlashMode.ON -> Camera.Parameters.FLASH_MODE_ON
                FlashMode.OFF -> Camera.Parameters.FLASH_MODE_OFF
            }
            // Cameras without a flash (most front ones) list no modes.
            if (params.supportedFlashModes?.contains(mode) == true) {
                // The changed parameters take effect only when they are set back on the camera.
                params.flashMode = mode
                cam.parameters = params
            }
        } catch (e: Exception) {
            // the flash setting is not essential
        }
    }

    private fun takePicture() {
        val cam = camera ?: return
        // Ignores taps while a capture is running.
        if (takingPicture) return
        takingPicture = true
        try {
            // Only the JPEG callback is given, with no shutter or raw callback.
            cam.takePicture(null, null, Camera.PictureCallback { data, _ ->
                onPictureTaken(data)
            })
        } catch (e: Exception) {
            // A failed start clears the flag, so the user can try again.
            takingPicture = false
        }
    }

    private fun onPictureTaken(data: ByteArray?) {
        val ctx = context
        // If the fragment is detached or there is no data, the capture ends without a photo.
        if (data == null || ctx == null) {
            takingPicture = false
            return
        }
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size)
        // A JPEG that fails to decode gives a null uri, and nothing is added.
        val uri = decoded?.let { bmp ->
            val rotated = rotate(bmp, pictureRotation())
            ImageOptions(photoProperties, ctx).savePicture(rotated)
        }
        uri?.let { taken.add(it) }

        // Single mode ends after the first saved photo. A failed save goes to the else branch, so
        // the user can retry.
        if (cameraSettings.singleMode && uri != null) {
            model.addToFinishedImages(ArrayList(taken))
        } else {
            // The preview stops after a capture and is restarted for the next photo.
            try {
                camera?.startPreview()
            } catch (e: Exception) {
                // the camera was released meanwhile
            }
            // Cleared after the preview restart, so the next tap captures again.
            takingPicture = false
            updateButtons()
        }
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Returns the same bitmap for no rotation, which avoids a copy.
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // A 90 or 270 degree turn swaps the width and height of the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun updateButtons() {
        // Also called from camera callbacks, so it returns when the view is already gone.
        val view = view ?: return
        view.findViewById<Button>(R.id.flashButton)!!.setText(
            when (flashMode) {
                FlashMode.AUTO -> R.string.camera_flash_auto_kutils
                FlashMode.ON -> R.string.camera_flash_on_kutils
                FlashMode.OFF -> R.string.camera_flash_off_kutils
            }
        )
        view.findViewById<Button>(R.id.doneButton)!!.apply {
            // Only the multi-photo mode needs a way to finish; it shows how many photos are taken.
            visibility = if (cameraSettings.singleMode || taken.isEmpty()) View.GONE else View.VISIBLE
            // The count is updated even while the button is hidden, so it is current when the
            // button appears.
            text = getString(R.string.camera_done_count_kutils, taken.size)
        }
    }
}
