/*
 * Drives a defect-report form hosted by a fragment. onCreate loads a defect from the fragment
 * arguments into a fragment-scoped view model and builds the photo picker. showData then builds
 * the widget list from the factory and pushes it to the host adapter. Positions arrive through
 * view-model LiveData and are written into the defect. They become readable text either through a
 * background address service that answers via a ResultReceiver, or from a map position's floor
 * name. Each edit path calls checkSendEnabled, and the host must forward its lifecycle,
 * activity-result and permission callbacks, with onCreate first.
 */
package cz.jalmevel.et_kutils.defects

import android.Manifest
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImagePickWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

import java.util.Date
import java.util.TreeMap

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Not a Fragment itself: it wraps the given one for view model scope, fragment managers,
 * permissions and lifecycle ownership, while w supplies the adapter that renders the widgets.
 * Subclasses provide sending, location start and the location picker.
 */
abstract class DefaultDefectsFragment(
    val fragment: Fragment,
    val w: IBaseWidgetFragment,
    val defectCategories: TreeMap<String, String>,
    val showLocation: Boolean = false,
    var backgroundColorRes: Int = R.color.transparent,
    var showEmail: Boolean = false
) {
    /**
     * Open so a subclass can replace it; every widget built in onCreate and showData comes from
     * this factory.
     */
    open val defectWidgetFactory = DefectWidgetFactory()

    /**
     * Lazy, so the provider is queried on first use rather than at construction; being scoped to
     * the fragment, the defect outlives recreation of the view.
     */
    val viewModel by lazy {
        ViewModelProviders.of(fragment).get(DefectViewModel::class.java)
    }

    /**
     * Assigned in onCreate; reading pickerWidget or pickerHelper earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pickerWidget: ImagePickWidget
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * Null until showData runs and stays null for read-only defects, in which case
     * checkSendEnabled does nothing.
     */
    var sendButtonWidget: RoundedButtonWidget? = null
    /**
     * Set only by sended; once true, back navigation leaves without the save prompt.
     */
    private var successfullySend: Boolean = false

    /**
     * The Handler is created on the thread that first touches this property, so address results
     * are delivered there; the first use is from a LiveData observer, which runs on the main
     * thread.
     */
    private val resultReceiver by lazy { AddressResultReceiver(Handler()) }
    /**
     * Assigned in showData; address and map callbacks write their text into it.
     */
    lateinit var whereWidget: EditTextWidget

    /**
     * The helper delivers the picked image into the pickerWidget it was built with in onCreate.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
    }

    /**
     * Restores what onSaveInstanceState stored, so the picker keeps its state across recreation;
     * needs onCreate to have run.
     */
    fun onActivityCreated(savedInstanceState: Bundle?) {
        pickerHelper.loadInstanceState(savedInstanceState)
    }

    fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * Only a permanent denial shows the settings dialog; an ordinary denial just leaves the action
     * undone.
     */
    fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(fragment, perms)) {
            AppSettingsDialog.Builder(fragment)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // EasyPermissions matches the request code and re-invokes the @AfterPermissionGranted
        // method carrying that code once everything is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A sent or read-only defect pops the activity's back stack. Otherwise a child fragment is
     * popped if there is one, and only with none left is the save prompt shown. Always returns
     * false.
     */
    fun onBackPressed(): Boolean {
        if (successfullySend || !viewModel.defect.editable) {
            fragment.activity?.supportFragmentManager?.popBackStack()
        } else {
            val childFragmentManager = fragment.childFragmentManager
            if (childFragmentManager.backStackEntryCount < 1) {
                showNoCompleteDialog()
            } else {
                fragment.childFragmentManager.popBackStack()
            }
        }
        return false
    }

    /**
     * Rebuilds the list from scratch on every call. Order: title, optional email, photo picker,
     * description, category (picker plus spacer when editable, text otherwise), time, place, send
     * button when editable, comments.
     */
    open fun showData() {
        val def = viewModel.defect
        // A null latitude means no position yet, so location tracking is started; a defect that
        // already has coordinates keeps them.
        if (def.lat == null) {
            handleLocation()
        }

        val adds = MyDynamicWidgetListModel()

        w.adapter?.model?.clear()
        adds += defectWidgetFactory.getDefectTitleWidget(def, ::checkSendEnabled, backgroundColorRes)

        // Email appears when enabled and the defect is either still editable or already carries a
        // non-blank address.
        if (showEmail && (def.editable || !def.email.isNullOrBlank())) {
            adds += defectWidgetFactory.getDefectEmailWidget(def, ::checkSendEnabled, backgroundColorRes)
        }

        // The same picker instance is reused, so photos already chosen survive a rebuild.
        adds += pickerWidget

        adds += defectWidgetFactory.getDefectDescriptionWidget(def, ::checkSendEnabled, backgroundColorRes)
        if (def.editable) {
            adds += defectWidgetFactory.getCategoryWidget(def, defectCategories, backgroundColorRes)
            adds += defectWidgetFactory.getSpaceWidget(backgroundColorRes)
        } else {
            adds += defectWidgetFactory.getCategoryTextWidget(def, backgroundColorRes)
        }
        // Stamped only once as formatted text; later rebuilds keep the first time.
        if (def.time == null) {
            def.time = FormatterUtils.dateToString(Date(), FormatterUtils.FMT_EEEE_D_MMMM_YYYY_HH_MM)
        }
        adds += defectWidgetFactory.getWhenWidget(def, backgroundColorRes)
        // Kept in a field so address callbacks can change its text and refresh just that row.
        whereWidget = defectWidgetFactory.getWhereWidget(def, ::showLocationPicker, showLocation, backgroundColorRes)
                as EditTextWidget
        adds += whereWidget
        if (def.editable) {
            sendButtonWidget =
                defectWidgetFactory.getSendButton(::send, backgroundColorRes) as RoundedButtonWidget
            adds += sendButtonWidget as RoundedButtonWidget
        }

        adds.addAll(defectWidgetFactory.getCommentsWidget(def, backgroundColorRes))

        w.adapter?.updateData(adds)

        // Runs after the button exists, so its first state matches the loaded defect.
        checkSendEnabled()

        viewModel.position.observe(fragment as LifecycleOwner, Observer { location ->
            handleRecievedLocation(location)
        })

        viewModel.xyPosition.observe(fragment as LifecycleOwner, Observer { location ->
            handleRecievedXYLocation(location)
        })
    }

    /**
     * Implementations report the outcome through sended; true lets back navigation skip the save
     * prompt.
     */
    abstract fun send(defect: Defect, sended: (Boolean) -> Unit)

    abstract fun locationLiveData()

    abstract fun showLocationPicker()

    /**
     * Takes the first defect parsed from the "BUNDLE_DEFECT" argument; with no argument or an
     * empty list, the view model keeps its current defect.
     */
    fun onCreate() {
        val listDefects = DefectConvertors().defectsFromJson(fragment.arguments?.getString("BUNDLE_DEFECT"))
        listDefects?.firstOrNull()?.let { viewModel.defect = it }

        pickerWidget = defectWidgetFactory.getPickerWidget(
            viewModel.defect,
            ::addPhotoSelector,
            ::checkSendEnabled,
            backgroundColorRes
        ) as ImagePickWidget
        pickerHelper = EternalPickerHelper(fragment, pickerWidget)
    }

    /**
     * Choice 0 opens the gallery and any other index opens the camera.
     */
    private fun addPhotoSelector() {
        fragment.activity?.selector(
            appContext.getString(R.string.select_photo_kutils),
            listOf(appContext.getString(R.string.gallery_kutils), appContext.getString(R.string.camera_kutils))
        ) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    /**
     * The annotation code equals the request code, so after storage read is granted the gallery
     * opens without another tap.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        val activity = fragment.activity ?: return
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_storage_kutils),
                1005,
                *perms
            )
        }
    }

    /**
     * The same pattern, but both camera and external write access are required before capture.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        val activity = fragment.activity ?: return
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004,
                *perms
            )
        }
    }

    /**
     * Called from showData and re-run via code 1003 after a grant; location updates start only
     * with fine location permission.
     */
    @AfterPermissionGranted(1003)
    fun handleLocation() {
        val activity = fragment.activity ?: return
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            locationLiveData()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                fragment,
                appContext.getString(R.string.perms_req_location_kutils),
                1003,
                *perms
            )
        }
    }

    /**
     * Both buttons leave immediately; only the positive one stores the defect through DefectsPrefs
     * first. Without a context, nothing is shown.
     */
    private fun showNoCompleteDialog() {
        fragment.context?.let {
            AlertDialog.Builder(it)
                .setTitle(appContext.getString(R.string.save_defect_kutils))
                .setMessage(appContext.getString(R.string.save_defect_message_kutils))
                .setPositiveButton(appContext.getString(R.string.save_kutils)) { _, _ ->
                    DefectsPrefs.addUnCompleteDefect(viewModel.defect)
                    fragment.fragmentManager?.popBackStackImmediate()
                }
                .setNegativeButton(appContext.getString(R.string.dont_save_kutils)) { _, _ ->
                    fragment.fragmentManager?.popBackStackImmediate()
                }.create().show()
        }
    }

    /**
     * An incomplete defect is ignored here, whatever the button state.
     */
    fun send() {
        if (!viewModel.defect.isAllSet())
            return

        val defect = viewModel.defect
        send(defect, ::sended)
    }

    fun sended(isSuccess: Boolean) {
        successfullySend = isSuccess
    }

    /**
     * Null positions are ignored; coordinates are written before the address lookup so the lookup
     * reads them.
     */
    open fun handleRecievedLocation(loc: Location?) {
        loc?.let {
            viewModel.defect.lat = loc.latitude
            viewModel.defect.lng = loc.longitude

            getPlaceName()
            checkSendEnabled()
        }
    }

    /**
     * For a map-picked place the map name becomes the address directly, with no geocoding.
     */
    open fun handleRecievedLocation(x: Double, y: Double, mapId: String, mapName: String) {
        viewModel.defect.lat = x
        viewModel.defect.lng = y
        viewModel.defect.mapId = mapId
        viewModel.defect.address = mapName
        whereWidget.setTextValue(mapName)
        w.adapter?.updateWidget(whereWidget)
        checkSendEnabled()
    }

    /**
     * The x and y values are stored as latitude and longitude, and the floor name supplies the
     * text.
     */
    fun handleRecievedXYLocation(loc: MapBoxPosition?) {
        loc?.let {
            viewModel.defect.lat = loc.x.toDouble()
            viewModel.defect.lng = loc.y.toDouble()
            viewModel.defect.mapId = loc.mapId
            getPlaceNameForXy(loc)
            checkSendEnabled()
        }
    }

    /**
     * Wraps the coordinates in a Location with an empty provider name; skipped when the fragment
     * is detached.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        val activity = fragment.activity ?: return
        val intent = Intent(activity, FetchAddressIntentService::class.java).apply {
            putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver)
            putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", Location("").apply {
                latitude = lat
                longitude = lng
            })
        }
        activity.startService(intent)
    }

    inner class AddressResultReceiver(handler: Handler) :
        ResultReceiver(handler) {
        /**
         * Code 0 shows the returned string; any other code falls back to coordinates and logs that
         * string as an error.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Display the address string,
            // or the coordinates when the intent service failed.
            if (resultCode == 0) {
                showResult(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            } else {
                showResult(null)
                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            }
        }

        fun showResult(toDisplay: String? = null) {
            // Null or blank text falls back to coordinates, e.g. lat 50.08 and lng 14.42 give
            // "50.08 , 14.42". The !! is reached only on the non-blank branch.
            val display = if (toDisplay.isNullOrBlank()) "${viewModel.defect.lat} , ${viewModel.defect.lng}" else toDisplay!!
            viewModel.defect.address = display
            whereWidget.setTextValue(display)
            w.adapter?.updateWidget(whereWidget)
        }
    }

    /**
     * Without email the button is enabled only when isAllSet holds; with email it also needs a
     * valid address, a null email being checked as "". The row is refreshed only when the state
     * flips.
     */
    fun checkSendEnabled() {
        viewModel.defect.let {
            sendButtonWidget?.let { b ->
                val wasEnabled = b.isEnable
                val canBeEnabled = if (!showEmail) {
                    it.isAllSet()
                } else {
                    if (it.isAllSet()) {
                        ValidatorUtil.isEmailValid(it.email ?: "")
                    } else {
                        false
                    }
                }
                if (wasEnabled != canBeEnabled) {
                    b.setEnable(canBeEnabled)
                    w.adapter?.updateWidget(b)
                }
            }
        }
    }

    /**
     * Needs both coordinates and an available Geocoder backend; otherwise the place text is left
     * as it was.
     */
    private fun getPlaceName() {
        viewModel.defect.let {
            val lat = it.lat
            val lng = it.lng
            if (lat == null || lng == null) return
            if (Geocoder.isPresent()) {
                startIntentService(lat, lng)
            }
        }
    }

    /**
     * A null position or floor name clears both the stored address and the field text.
     */
    private fun getPlaceNameForXy(loc: MapBoxPosition?) {
        viewModel.defect.let {
            it.address = loc?.floorName
            whereWidget.setTextValue(loc?.floorName)
            w.adapter?.updateWidget(whereWidget)
        }
    }
}
