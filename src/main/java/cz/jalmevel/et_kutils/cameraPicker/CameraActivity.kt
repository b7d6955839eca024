/*
 * Hosts the camera picker fragment and turns the view model's results into the activity result. On
 * a fresh launch it reads PhotoProperties and CameraSettings from the intent and adds the
 * fragment. After recreation it reads them from the saved state and leaves the fragment to the
 * fragment manager. A finished image list returns RESULT_OK with the list under "returnedList",
 * and a non-null end value returns RESULT_CANCELED; both then finish.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import cz.jalmevel.et_kutils.R

class CameraActivity:AppCompatActivity() {

    lateinit var  photoProperties: PhotoProperties
    lateinit var cameraSettings: CameraSettings
    lateinit var cameraPickerFragment: CameraPickerFragment

    var model: MyViewModel? = null
    /**
     * Set true in onSaveInstanceState and saved with the state. Reading true back in onCreate
     * marks a recreation rather than a fresh launch.
     */
    var crash = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this).get(MyViewModel::class.java)
        setContentView(R.layout.camera_activity)

        //get stored value
        crash = savedInstanceState?.getBoolean("crash") ?: false

        val intent = intent
        val  b = intent.extras

        if (!crash) {
            // Both extras are required on a fresh launch; if either is missing, the !! throws and
            // the activity fails to start.
            photoProperties = b?.getParcelable<PhotoProperties>("photoProperties")!!
            cameraSettings = b?.getParcelable("setting")!!
        } else {
            //load stored value
            photoProperties = savedInstanceState?.getParcelable("photoPropertiesS")!!
            cameraSettings = savedInstanceState.getParcelable("cameraSettingsS")!!
        }

        try {
            // The fragment is built on recreation too, although it is not added then, so the
            // lateinit field is always initialised.
            cameraPickerFragment = CameraPickerFragment.newInstance(photoProperties, cameraSettings)

            if (!crash) {
                //open fragment
                savedInstanceState?.remove("crash")

                supportFragmentManager.beginTransaction()
                    .replace(R.id.root_container, cameraPickerFragment)
                    .commit()
            }
        } catch (e: Exception) {
            throw e
        }

        model!!.finishedImagesLive.observe(this, { returnedList ->
            val intent = Intent()
            intent.putExtra("returnedList",returnedList)
            setResult(Activity.RESULT_OK, intent)
            if (savedInstanceState != null) savedInstanceState.remove("crash")

            finish()
        })

        model!!.end.observe(this, { end ->
            if (end != null) {
                val intent = Intent()
                setResult(Activity.RESULT_CANCELED, intent)

                if (savedInstanceState != null) savedInstanceState.remove("crash")

                finish()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        crash = true
        outState.putParcelable("photoPropertiesS", photoProperties)
        outState.putParcelable("cameraSettingsS", cameraSettings)
        outState.putBoolean("crash", crash)
    }

}
