/*
 * Hosts the shared defect form and ties it to this app. The form is a lazily built
 * DefaultDefectsFragment. It gets every lifecycle and permission callback of this fragment and
 * calls back for sending, for one location fix and for the map picker. Both sides share state
 * through form.viewModel, whose defect and position they read or set. A send runs from the form to
 * sendDefect, which posts a multipart request with the OneSignal id. It then clears the unsent
 * copy and closes the screen, or reports failure.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.lifecycle.Observer

import com.onesignal.OneSignal

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.livedata.LocationType
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.DefaultDefectsFragment
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody

import java.io.File
import java.util.TreeMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import pub.devrel.easypermissions.EasyPermissions

/**
 * Defect report form (photo, name, description, category, time and place), sent with sendDefect
 * to c.defectsSendUrl. Opened with a defect ([newInstance]) it shows that defect: read-only when it
 * was sent, to be finished when it was saved unsent. The form is [DefaultDefectsFragment]; this
 * fragment hosts it and hands it the fragment callbacks.
 */
class DefectsFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    companion object {
        /**
         * Argument key under which newInstance stores the defect JSON.
         */
        private const val BUNDLE_DEFECT = "BUNDLE_DEFECT"

        /**
         * Wraps the single defect in a list, because the form's converter reads lists.
         */
        fun newInstance(defect: Defect): DefectsFragment {
            return DefectsFragment().apply {
                arguments = Bundle().apply {
                    // The form reads a defect list from this key and shows its first defect.
                    putString(BUNDLE_DEFECT, DefectConvertors().defectsToJson(listOf(defect)))
                }
            }
        }
    }

    /**
     * Default title; onCreate replaces it for a defect that is no longer editable.
     */
    override var sectionTitle = appContext.getString(R.string.defect_fragment_title)

    private val form: DefaultDefectsFragment by lazy {
        // TreeMap keeps the categories sorted by key, so the default config lists light, road,
        // waste. A repeated key keeps its last label, and null entries are dropped.
        val categories = TreeMap<String, String>()
        c.defectCategories.categories.filterNotNull().forEach { categories[it.key] = it.valueCz }

        // Built on first access, capturing this fragment and the widget w as they are at that
        // moment.
        object : DefaultDefectsFragment(this, w, categories, showLocation = true, showEmail = true) {
            override fun send(defect: Defect, sended: (Boolean) -> Unit) = sendDefect(defect, sended)

            override fun locationLiveData() = requestLocation()

            override fun showLocationPicker() = openLocationPicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access of form happens here and builds it.
        form.onCreate()
        // A defect that is read-only shows its own title, or the detail title when it has none.
        if (!form.viewModel.defect.editable) {
            sectionTitle = form.viewModel.defect.title ?: appContext.getString(R.string.defect_detail_fragment_title)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        form.onActivityCreated(savedInstanceState)
    }

    override fun showData() {
        form.showData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        form.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        form.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The form reruns its own @AfterPermissionGranted actions (photo, location); this fragment
        // is told of the denials.
        form.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied below, and both
        // pass the result on to the form.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        form.onPermissionsGranted(requestCode, perms)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        form.onPermissionsDenied(requestCode, perms)
    }

    /**
     * The form closes the screen itself (asking first whether to keep an unsent defect).
     */
    override fun onBackPressed(): Boolean = form.onBackPressed()

    /**
     * One device position for the form; later fixes are not waited for.
     */
    private fun requestLocation() {
        // Each request makes a new LiveData, tied to this fragment's lifecycle, so no fix arrives
        // after the fragment is destroyed.
        val live = LocationLiveData(requireActivity())
        live.observe(this, object : Observer<Pair<LocationType, Location>> {
            override fun onChanged(fix: Pair<LocationType, Location>) {
                // Removing the observer in its first callback means only the first fix is used.
                live.removeObserver(this)
                // The location type is dropped; only the Location reaches the form.
                form.viewModel.position.value = fix.second
            }
        })
    }

    /**
     * The map picker posts the picked place to the form's view model.
     */
    private fun openLocationPicker() {
        val defect = form.viewModel.defect
        // The picker is added on top inside containerCoordinatorLayout and put on the child back
        // stack, so back returns to the form. It opens at the defect's current coordinates.
        childFragmentManager.beginTransaction()
            .add(R.id.containerCoordinatorLayout, LocationPickerFragment.newInstance(defect.lat, defect.lng))
            .addToBackStack(null)
            .commit()
    }

    override fun locationPicked(lat: Double?, lon: Double?) {
        // Both a pick and back only run prepareNavigation again on the host activity.
        activity?.let { prepareNavigation(it) }
    }

    override fun back() {
        activity?.let { prepareNavigation(it) }
    }

    /**
     * Sends the defect with its photo under this device's id, the one the ticket list is asked
     * with. On success the unsent copy is dropped, the thumbnail is kept for the new ticket and the
     * screen closes.
     */
    private fun sendDefect(defect: Defect, sended: (Boolean) -> Unit) {
        // A defect without imagePath returns here, before loading is shown or anything is sent.
        val photo = File(defect.imagePath ?: return)
        // Example: "photo.png" gives image/png; an extension the map does not know falls back to
        // image/jpeg.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(photo.extension) ?: "image/jpeg"
        // The photo goes under the form field attachment with its file name; the other fields
        // follow as plain text parts.
        val attachment = MultipartBody.Part.createFormData("attachment", photo.name, photo.asRequestBody(type.toMediaTypeOrNull()))

        // The loading indicator is hidden again in the response observer, on success and on
        // failure alike.
        w.showLoading()
        // The request waits for OneSignal's ids; userId goes as the last part.
        OneSignal.idsAvailable { userId, _ ->
            CityguideClient.getInstance().sendDefect(
                c.defectsSendUrl,
                attachment,
                c.defectClient.toPlainTextRequestBody(),
                (defect.title ?: "").toPlainTextRequestBody(),
                (defect.email ?: "").toPlainTextRequestBody(),
                (defect.desc ?: "").toPlainTextRequestBody(),
                defect.lat.toString().toPlainTextRequestBody(),
                defect.lng.toString().toPlainTextRequestBody(),
                (defect.address ?: "").toPlainTextRequestBody(),
                (defect.time ?: "").toPlainTextRequestBody(),
                (defect.category ?: "").toPlainTextRequestBody(),
                userId.toPlainTextRequestBody()
            ).observeOnce(Observer { response ->
                w.hideLoading()
                // Any response other than a success counts as failure and is reported to the form
                // through sended(false).
                if (response is ApiSuccessResponse<CityguidePreparatorResponse>) {
                    DefectsPrefs.deleteInCompleteDefects(defect)
                    // The answer names the new ticket; its list row shows this thumbnail.
                    val guid = response.body?.entities?.item?.firstOrNull()?.guid
                    val thumbnail = defect.thumbnailPath
                    if (guid != null && thumbnail != null) DefectsPrefs.saveThumbnailForDefect(guid, thumbnail)
                    sended(true)
                    Toast.makeText(appContext, R.string.defect_sent, Toast.LENGTH_LONG).show()
                    // Pops the activity's back stack, which closes this screen; nothing is popped
                    // when the fragment is detached.
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    sended(false)
                    Toast.makeText(appContext, R.string.send_failed, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
