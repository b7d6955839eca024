/*
 * Hosts an event-proposal form and forwards the fragment's lifecycle, result, permission and back
 * events to it. The form is created lazily, first touched in onCreate, and its send, location and
 * picker requests call back into this fragment. Sending builds a multipart request from the form's
 * Event, then either closes the screen or reports failure. A position comes from one device fix or
 * from a child picker fragment; both end up in the form's view model.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.livedata.LocationType
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.events.DefaultEventsFragment
import cz.jalmevel.et_kutils.events.Event
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody

import java.io.File
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import pub.devrel.easypermissions.EasyPermissions

/**
 * Form for proposing an event (cityguide://addEvent): name, photos, description, category, dates,
 * place and contact, sent with sendEvent to c.eventsSendUrl. The form is [DefaultEventsFragment];
 * this fragment hosts it and hands it the fragment callbacks.
 */
class EventFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    /**
     * Read from app resources once, when the fragment instance is constructed.
     */
    override var sectionTitle = appContext.getString(R.string.event_fragment_title)

    /**
     * Lazy, so the anonymous form captures this fragment and w only on first access. Its three
     * overrides route the form's requests back to the private methods below.
     */
    private val form: DefaultEventsFragment by lazy {
        object : DefaultEventsFragment(this, w, c.eventCategories) {
            override fun send(event: Event, sended: (Boolean) -> Unit) = sendEvent(event, sended)

            override fun locationLiveData() = requestLocation()

            override fun showLocationPicker() = openLocationPicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First access of form, so the form exists before any other forwarded callback uses it.
        form.onCreate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Forwarded after the base class finishes its own setup, with the saved state passed
        // through.
        form.onActivityCreated(savedInstanceState)
    }

    override fun showData() {
        // Drawing is left entirely to the form.
        form.showData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded; the form decides which request codes belong to it.
        form.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The form writes its state after the base class has written its own.
        form.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The form reruns its own @AfterPermissionGranted actions (photo, location); this fragment
        // is told of the denials.
        form.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        form.onPermissionsGranted(requestCode, perms)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Denials are handed on to the form as well.
        form.onPermissionsDenied(requestCode, perms)
    }

    /**
     * The form closes the map picker or the screen itself.
     */
    override fun onBackPressed(): Boolean = form.onBackPressed()

    /**
     * One device position for the form; later fixes are not waited for.
     */
    private fun requestLocation() {
        // Creates a new LiveData on each request, so every call starts its own location updates.
        val live = LocationLiveData(requireActivity())
        live.observe(this, object : Observer<Pair<LocationType, Location>> {
            override fun onChanged(fix: Pair<LocationType, Location>) {
                // The observer is removed before the value is posted, so only the first fix is
                // used even if more arrive.
                live.removeObserver(this)
                // Only the Location reaches the form; the LocationType is dropped.
                form.eventViewModel.position.value = fix.second
            }
        })
    }

    /**
     * The map picker posts the picked place to the form's view model.
     */
    private fun openLocationPicker() {
        // The picker starts from the coordinates already stored in the form's event.
        val event = form.eventViewModel.event
        // Added through the child manager with a back-stack entry, so back removes only the
        // picker.
        childFragmentManager.beginTransaction()
            .add(R.id.containerCoordinatorLayout, LocationPickerFragment.newInstance(event.lat, event.lng))
            .addToBackStack(null)
            .commit()
    }

    override fun locationPicked(lat: Double?, lon: Double?) {
        // Picking a place, like going back, re-prepares the activity's navigation, and only while
        // the fragment is attached.
        activity?.let { prepareNavigation(it) }
    }

    override fun back() {
        activity?.let { prepareNavigation(it) }
    }

    /**
     * Sends the event with its photos (one part each); the dates go as "dd.MM.yyyy HH:mm". On
     * success the screen closes.
     */
    private fun sendEvent(event: Event, sended: (Boolean) -> Unit) {
        // Missing imagePaths means the request carries no photo parts.
        val photos = event.imagePaths.orEmpty().map { path ->
            val photo = File(path)
            // An extension the MIME map does not know falls back to image/jpeg.
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(photo.extension) ?: "image/jpeg"
            // Every photo uses the same form field name, attachments[], with its file name kept.
            MultipartBody.Part.createFormData("attachments[]", photo.name, photo.asRequestBody(type.toMediaTypeOrNull()))
        }

        // The loading indicator stays up until the single observed response arrives.
        w.showLoading()
        // Null text fields are sent as empty strings; lat and lng are sent in their toString form.
        CityguideClient.getInstance().sendEvent(
            c.eventsSendUrl,
            photos,
            (event.title ?: "").toPlainTextRequestBody(),
            (event.category ?: "").toPlainTextRequestBody(),
            (event.place ?: "").toPlainTextRequestBody(),
            (event.placeNote ?: "").toPlainTextRequestBody(),
            (event.desc ?: "").toPlainTextRequestBody(),
            (event.url ?: "").toPlainTextRequestBody(),
            formatDate(event.dateFrom).toPlainTextRequestBody(),
            formatDate(event.dateTo).toPlainTextRequestBody(),
            (event.email ?: "").toPlainTextRequestBody(),
            (event.phone ?: "").toPlainTextRequestBody(),
            event.lat.toString().toPlainTextRequestBody(),
            event.lng.toString().toPlainTextRequestBody()
        ).observeOnce(Observer { response ->
            w.hideLoading()
            // Any response that is not ApiSuccessResponse counts as a failure.
            if (response is ApiSuccessResponse) {
                // The form is told the outcome before the toast and the back-stack pop.
                sended(true)
                Toast.makeText(appContext, R.string.event_sent, Toast.LENGTH_LONG).show()
                // Popping the activity's back stack closes this screen; nothing is popped when the
                // fragment is detached.
                activity?.supportFragmentManager?.popBackStack()
            } else {
                sended(false)
                Toast.makeText(appContext, R.string.send_failed, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Joins the library's date and time formats with a space, giving the dd.MM.yyyy HH:mm shape;
     * how a null date is formatted is left to FormatterUtils.
     */
    private fun formatDate(date: Date?): String =
        FormatterUtils.dateToString(date, "${FormatterUtils.FMT_DD_MM_YYYY} ${FormatterUtils.FMT_HH_MM}")
}
