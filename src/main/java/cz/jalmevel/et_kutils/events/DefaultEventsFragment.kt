/*
 * Drives an event-submission form hosted in a Fragment: it builds widget rows for the Event held
 * in a shared EventViewModel, keeps the send button's enabled state in step with the event's
 * isAllSet, and hands the finished event to a subclass's send. Location arrives through the view
 * model's position LiveData after a fine-location permission check, is stored as lat/lng, and is
 * then turned into a place name by FetchAddressIntentService, whose reply comes back through
 * AddressResultReceiver. Photos are picked through EternalPickerHelper after a storage or camera
 * permission check. The host fragment has to forward its activity-result, saved-state and
 * permission callbacks to the matching methods here.
 */
package cz.jalmevel.et_kutils.events

import android.Manifest
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImagePickWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Subclasses supply locationLiveData, send and showLocationPicker; categories feeds the category
 * row and backgroundColorRes is passed to the rows whose factory methods take a colour.
 */
abstract class DefaultEventsFragment(
    val fragment: Fragment,
    val w: IBaseWidgetFragment,
    val categories: Map<String, String>,
    var backgroundColorRes: Int = R.color.transparent
) {

    /**
     * Holds the last result reported through sended and is written nowhere else.
     */
    private var successfullySend: Boolean = false
    /**
     * Stays null until showData runs, and checkSendEnabled returns early while it is null.
     */
    var sendButtonWidget: RoundedButtonWidget? = null
    /**
     * Assigned only in showData; the address receiver writes into it, so a reply arriving before
     * showData would hit an uninitialised lateinit property.
     */
    lateinit var whereWidget: EditTextWidget
    /**
     * Replaced on each photo-selector tap and bound to the tapped widget; while it is null, the
     * forwarded lifecycle calls do nothing.
     */
    var pickerHelper: EternalPickerHelper? = null
    /**
     * Rebuilt on every showData, and addPhotoSelector indexes into the current list.
     */
    var pickerWidgets = arrayListOf<ImagePickWidget>()

    /**
     * Scoped to the fragment, so every reader shares one EventViewModel and its event instead of
     * creating a new one.
     */
    val eventViewModel: EventViewModel by lazy {
        ViewModelProviders.of(fragment).get(EventViewModel::class.java)
    }

    open val eventWidgetFactory: EventWidgetFactory = EventWidgetFactory()

    abstract fun locationLiveData()

    abstract fun send(event: Event, sended: ((Boolean) -> Unit))

    abstract fun showLocationPicker()

    /**
     * Every result goes to the picker helper; nothing happens if no photo selector has been opened
     * yet.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pickerHelper?.handleOnActivityResult(requestCode, resultCode, data)
    }

    fun onSaveInstanceState(outState: Bundle) {
        pickerHelper?.saveInstanceState(outState)
    }

    /**
     * State saved earlier is restored only if pickerHelper already exists at this point.
     */
    fun onActivityCreated(savedInstanceState: Bundle?) {
        pickerHelper?.loadInstanceState(savedInstanceState)
    }

    fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}

    fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(fragment, perms)) {
            AppSettingsDialog.Builder(fragment)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    /**
     * The request code 1003 links this annotation to the request below, so EasyPermissions reruns
     * this method once permission is granted and it then takes the locationLiveData branch.
     */
    @AfterPermissionGranted(1003)
    fun handleLocation() {
        // Without an attached activity there is nothing to check permissions against, so the
        // method returns silently.
        val avctivity = fragment.activity ?: return
        if (EasyPermissions.hasPermissions(
                avctivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            locationLiveData()
        } else {
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_location_kutils),
                1003,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passing this lets EasyPermissions find and run the @AfterPermissionGranted method that
        // matches the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Pops the child back stack if it has at least one entry, otherwise the activity's stack; the
     * result is false in every case.
     */
    fun onBackPressed() : Boolean {
        if (fragment.childFragmentManager != null && fragment.childFragmentManager.backStackEntryCount >= 1) {
            fragment.childFragmentManager.popBackStack()
        } else if (fragment.activity != null) {
            fragment.activity!!.supportFragmentManager.popBackStack()
        }
        return false
    }

    /**
     * Created with a Handler on the thread that first reads resultReceiver, so onReceiveResult
     * runs on that thread.
     */
    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

            // Display the address string
            // or an error message sent from the intent service.
            if (resultCode == 0) {
                // Code 0 counts as success and the string under this key is shown; any other code
                // falls back to the coordinates and logs that string as an error.
                val address = resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY")
                showResult(address)
            } else {
                showResult(null)
                val address = resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY")
                Timber.e(address)
            }
        }

        /**
         * A null or blank text falls back to "lat , lng", so 50.08 and 14.42 give "50.08 , 14.42";
         * the value goes into both the event and the widget, and the adapter redraws only that
         * row.
         */
        fun showResult(toDisplay: String? = null) {
            val resultString = if (toDisplay != null && toDisplay.isNotBlank()) {
                toDisplay
            } else {
                eventViewModel.event.lat.toString() + " , " + eventViewModel.event.lng.toString()
            }
            eventViewModel.event.place = resultString
            whereWidget.textValue = resultString
            w.adapter?.updateWidget(whereWidget)
        }

    }

    /**
     * Null locations are ignored; once coordinates are stored, the address lookup starts and the
     * send button is rechecked, because the coordinates may complete the event.
     */
    open fun handleRecievedLocation(loc: Location?) {
        if (loc != null) {
            //ulozit lokaci
            eventViewModel.event.lat = loc.latitude
            eventViewModel.event.lng = loc.longitude
            getPlaceName()
            checkSendEnabled()
        }
    }

    private fun getPlaceName() {
        val eve = eventViewModel.event
        if (eve.lat == null || eve.lng == null)
            return

        // Without a Geocoder backend no lookup is started and the event's place stays as it was.
        if (!Geocoder.isPresent()) {
            return
        }

        startIntentService(eve.lat!!, eve.lng!!)
    }

    private fun startIntentService(lat : Double, lng : Double) {
        if (fragment.activity != null) {
            // Create an intent for passing to the intent service responsible for fetching the address.
            val intent = Intent(fragment.activity, FetchAddressIntentService::class.java)

            // Pass the result receiver as an extra to the service.
            intent.putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver);

            // Pass the location data as an extra to the service.
            val loc = Location("")
            loc.latitude = lat
            loc.longitude = lng
            intent.putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", loc)

            // The service runs apart from this call, and its answer arrives later through
            // resultReceiver.
            fragment.activity?.startService(intent)
        }
    }

    fun onCreate() {
    }

    private val resultReceiver: AddressResultReceiver by lazy {
        AddressResultReceiver(Handler())
    }

    /**
     * The index picks which picker widget receives the images; selector item 0 opens the gallery
     * and any other item opens the camera.
     */
    private fun addPhotoSelector(index : Int) {
        pickerHelper = EternalPickerHelper(fragment, pickerWidgets[index] as ImagePickerCallback)

        fragment.activity?.selector(appContext.getString(R.string.select_photo_kutils), listOf(appContext.getString(R.string.gallery_kutils), appContext.getString(R.string.camera_kutils))) { dialogInterface, int_v ->
            if (int_v == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    /**
     * Request code 1005 makes EasyPermissions rerun this method after the storage permission is
     * granted.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        val avctivity = fragment.activity ?: return
        if (EasyPermissions.hasPermissions(
                avctivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            pickerHelper?.setupGalleryPicker()
            pickerHelper?.pickGallery()
        } else {
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_storage_kutils),
                1005,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Both camera and write-storage permissions must be held; code 1004 reruns this method once
     * they are granted.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        val avctivity = fragment.activity ?: return
        if (EasyPermissions.hasPermissions(
                avctivity,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            pickerHelper?.setupCameraPicker()
            pickerHelper?.pickCamera()
        } else {
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }



    /**
     * Rebuilds the whole list on each call, and an event without a latitude first triggers the
     * location request.
     */
    open fun showData() {

        val eve = eventViewModel.event
        if (eve.lat == null) {
            handleLocation()
        }

        val rows = MyDynamicWidgetListModel()
        // The old rows are cleared here and replaced by updateData once the new list is complete.
        w.adapter?.model?.clear()

        rows.add(eventWidgetFactory.getEventTitleWidget(eve, this::checkSendEnabled, backgroundColorRes))

        pickerWidgets = eventWidgetFactory.getPickerWidgets(eve, this::addPhotoSelector, this::photoChanged, backgroundColorRes)
        rows.addAll(pickerWidgets)

        rows.add(eventWidgetFactory.getDescriptionWidget(eve, this::checkSendEnabled, backgroundColorRes))

        rows.add(eventWidgetFactory.getCategoryWidget(eve, categories, backgroundColorRes))

        rows.add(eventWidgetFactory.getSpaceWidget())



        // Bottom padding of 0 here and top padding of 0 on the where row place the two rows flush
        // together.
        rows.add(eventWidgetFactory.getDateFromToWidget(eve, this::checkSendEnabled).apply { paddingBottomPx = 0 })

        // Cast so that the address receiver can set its textValue later.
        whereWidget = (eventWidgetFactory.getWhereWidget(eve, showLocationPicker = this::showLocationPicker, showLocation = true, backroundColorRes = backgroundColorRes) as EditTextWidget).apply { paddingTopPx = 0 }
        rows.add(whereWidget)

        rows.add(eventWidgetFactory.getPlaceNoteWidget(eve, backgroundColorRes))

        rows.add(eventWidgetFactory.getUrlWidget(eve, backgroundColorRes))

        rows.add(eventWidgetFactory.getEmailWidget(eve, this::checkSendEnabled, backgroundColorRes))

        rows.add(eventWidgetFactory.getPhoneWidget(eve, backgroundColorRes))




        // The button calls the parameterless send, which checks isAllSet before handing over to
        // the subclass.
        sendButtonWidget = eventWidgetFactory.getSendButton({ send() }, backgroundColorRes) as RoundedButtonWidget
        rows.add(sendButtonWidget!!)



        w.adapter?.updateData(rows)

        // Runs after the rows are in place, so the new button picks up the event's current
        // completeness.
        checkSendEnabled()
        //napojit live data
        eventViewModel.position.observe(fragment, Observer { location -> handleRecievedLocation(location) })
    }

    fun photoChanged() {
        // Redraws every row so the picker rows show the new photo.
        showData()

        checkSendEnabled()
    }

    /**
     * Touches the adapter only when the state flips, for example from false to true after the last
     * required field is filled.
     */
    fun checkSendEnabled() {
        if (sendButtonWidget == null)
            return

        val wasEnabled = sendButtonWidget!!.isEnable
        val isEnabled = eventViewModel.event.isAllSet
        if (wasEnabled == isEnabled)
            return

        sendButtonWidget?.isEnable = isEnabled
        w.adapter?.updateWidget(sendButtonWidget!!)
    }

    fun send() {
        // An incomplete event never reaches the subclass's send, even if the button is tapped.
        if (!eventViewModel.event.isAllSet)
            return

        send(eventViewModel.event, this::sended)
    }

    /**
     * Called back by the subclass's send with the outcome of the submission.
     */
    fun sended(isSuccess: Boolean) {
        successfullySend = isSuccess
    }
}
