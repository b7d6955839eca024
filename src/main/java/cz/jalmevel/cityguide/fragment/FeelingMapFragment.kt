/*
 * Lets an authorized user place a marker on the map, choose one of the feeling types loaded from
 * FeelingsRepository, add an optional comment and photo, and send the result. A tap on the header
 * expands the info panel: showInfoWindow loads the types into radio buttons and places the marker,
 * and the send button may open the photo selector. A chosen photo comes back through the picker
 * helper into onImagesChosen, is Base64-encoded and passed on to sendFeeling. The fields
 * isExpanded, checkedFeelingId and feelingComment, together with the inherited infoMarker, hold
 * the panel state that these steps share. Click listeners are attached only once the map style is
 * fully loaded.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children
import androidx.lifecycle.Observer

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.RC_CAMERA_WRITEEXTERNAL
import cz.jalmevel.cityguide.constant.RC_READEXTERNAL
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.model.FeelingImage
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.FeelingType
import cz.jalmevel.cityguide.preparator.FeelingsRepository
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

import java.io.ByteArrayOutputStream

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Map fragment that also receives EasyPermissions results and image-picker callbacks, so it drives
 * the whole photo flow itself.
 */
class FeelingMapFragment : AdvancedMapFragment(), EasyPermissions.PermissionCallbacks, ImagePickerCallback {



    /**
     * Set by the radio buttons' checked listener and read by sendFeeling as the feeling type id to
     * submit.
     */
    var checkedFeelingId: Int? = null
    /**
     * Written by the comment dialog's OK button and cleared on each showInfoWindow, so a comment
     * never carries over to the next opening of the panel; sent as the description.
     */
    var feelingComment: String? = null
    /**
     * Flipped by the header tap and reset after a successful send; while false, map clicks do not
     * move the marker.
     */
    var isExpanded = false

    /**
     * The helper is built with this fragment as its callback, so a finished pick arrives in
     * onImagesChosen or onError. Its state is written in onSaveInstanceState and read back in
     * onCreate and onActivityCreated.
     */
    private val pickerHelper: EternalPickerHelper = EternalPickerHelper(this, this).apply { maxSize = -1 }

    /**
     * Does something only when a permission is permanently denied; it then offers the system
     * settings screen, because a new runtime request would not be shown again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle("Trvale zakázáno")
                .setRationale("Přístup k fotoaparátu nebo externímu uložišti byl trvale zakázán. Je nutné povolit příslušná oprávnění v nastavení, jinak nebude možné fotografovat nebo vybírat z galerie.")
                .build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns the @AfterPermissionGranted method whose code matches
        // (RC_CAMERA_WRITEEXTERNAL or RC_READEXTERNAL).
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        // Only the first chosen image is used; its original file path is decoded.
        val selectedImagesPaths = images?.map { it.originalPath }?.toMutableList() ?: mutableListOf()

        selectedImagesPaths[0]?.let {
            val bm = BitmapFactory.decodeFile(it)
            val baos = ByteArrayOutputStream()
            // Re-encodes the decoded bitmap as JPEG at quality 100, whatever the source format
            // was.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos) //bm is the bitmap object
            val byteArrayImage = baos.toByteArray()

            // Base64.DEFAULT inserts line breaks into the output; the string is sent unchanged as
            // the image payload.
            val base64Image = Base64.encodeToString(byteArrayImage, Base64.DEFAULT)
            sendFeeling(base64Image)
        }

    }

    override fun onError(message: String?) {
        // Any picker failure shows the same generic toast, and the feeling is not sent.
        Toast.makeText(appContext, "Došlo k chybě při výběru fotografie. Opakujte prosím akci a případně kontaktujte vývojáře aplikace.", Toast.LENGTH_SHORT).show()
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        pickerHelper.loadInstanceState(savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards gallery and camera results to the picker helper, which processes the chosen
        // file and reports back through the callbacks above.
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pickerHelper?.loadInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun addPhotoSelector() {
        // Does nothing once the fragment is detached and has no context.
        context?.let { ctx ->
            val modes = listOf("Galerie", "Fotografie", "Odeslat bez Fotografie")
            // The index picks the action: 0 opens the gallery, 1 opens the camera, and any other
            // index sends the feeling without a photo.
            ctx.selector("Vyberte foto", modes) { _, i ->
                when (i) {
                    0 ->  pickImageGallery()
                    1 ->  pickImageCamera()
                    else ->  sendFeeling()
                }
            }
        }
    }

    /**Galerie*/
    @AfterPermissionGranted(RC_READEXTERNAL)
    private fun pickImageGallery() {
        // Returns early while detached, because requireActivity would throw.
        if (activity == null) return
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the permission granted the gallery opens at once; otherwise a request with a
        // rationale is made, and the annotation reruns this method after a grant.
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            EasyPermissions.requestPermissions(
                this, "Pro tuto akci musíte aplikaci povolit přístup k externímu " +
                        "uložišti.", RC_READEXTERNAL, *perms
            )
        }
    }

    /**Kamera*/
    @AfterPermissionGranted(RC_CAMERA_WRITEEXTERNAL)
    private fun pickImageCamera() {
        if (activity == null) return
        // The camera flow needs both the camera and write access to external storage, and both
        // must be granted before the picker opens.
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(
                this, "Pro tuto akci musíte aplikaci povolit přístup ke kameře a externímu " +
                        "uložišti.", RC_CAMERA_WRITEEXTERNAL, *perms
            )
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_feeling_map, container, false)
        return rootView
    }
    override fun onLatLngClick(latlng: LatLng) {
        // Moves the marker to the tapped point only while the panel is open.
        if (isExpanded) addMarker(latlng)
    }
    override fun addSourcesIfAllIsReady() {
        // Waits until the style is fully loaded before enabling location and attaching the panel
        // listeners; otherwise the work is skipped for this call.
        mapBoxMap?.style?.let { if (it.isFullyLoaded) { enampleMyLocation(); initInfoWindow() } }
    }

    fun disableLayersAndFilters(disable: Boolean) {
        // Hides menu group 0 while the panel is open.
        menu?.setGroupVisible(0, !disable)
        viewModel.layerFilterTree.observe(viewLifecycleOwner, Observer<FilterTree> { tree ->
            tree?.valuesForMapLayers?.forEach { (value, selected) ->
                showLayers(value, !disable && selected)
            }
        })
    }
    fun hideInfoWidnow() {
        // Closes the panel in a fixed order: the marker is removed, the arrow flips, the refresh
        // and progress views are hidden, the panel collapses, and the map layers come back.
        removeMarker()
        requireView().findViewById<AppCompatImageView>(R.id.arrowImageView).setImageResource(R.drawable.ic_arrow_down)
        requireView().findViewById<LinearLayout>(R.id.refreshLinearLayout).visible(false)
        requireView().findViewById<ProgressBar>(R.id.progressBarInfoWindow).visible(false)
        requireView().findViewById<LinearLayout>(R.id.infoWindowLinearLayout).collapse()
        disableLayersAndFilters(false)
    }
    fun showInfoWindow() {
        requireView().findViewById<AppCompatImageView>(R.id.arrowImageView).setImageResource(R.drawable.ic_arrow_up)
        // Clears both the stored comment and its view before loading types, so the panel always
        // opens empty.
        feelingComment = null
        requireView().findViewById<TextView>(R.id.commentTextView).text = null
        loadDataForFeelings()
        expand(requireView().findViewById<LinearLayout>(R.id.infoWindowLinearLayout))
        // Called without a point, so the marker goes to the user's location or the camera target.
        addMarker()
        disableLayersAndFilters(true)
    }

    fun showNoAuthDialog(){
        context?.let {
            it.showYesNoDialog(
                getString(R.string.no_authorized_title),
                appContext.getString(R.string.no_authorized_text_feeling),
                { _, _ ->
                    navigator?.navigateToProfileNotVerified()
                })
        }
    }

    fun initInfoWindow() {
        requireView().findViewById<LinearLayout>(R.id.headerInfoWindoLinearLayout).setOnClickListener {
            // Without authorization the panel stays closed and the dialog leads to profile
            // verification instead.
            if (!(c.useOnesginalAuth || FirebaseAuthUtils.isAuthorized)) {
                showNoAuthDialog()
                return@setOnClickListener
            }

            isExpanded = !isExpanded
            if(isExpanded) showInfoWindow() else hideInfoWidnow()
        }
        requireView().findViewById<LinearLayout?>(R.id.refreshLinearLayout)?.setOnClickListener {
            loadDataForFeelings()
        }
        requireView().findViewById<AppCompatButton?>(R.id.sendButton)?.setOnClickListener {
            // The feelingMapsWithPhoto flag chooses between the photo selector and sending
            // straight away without a photo.
            if (c.feelingMapsWithPhoto) showPhotoDialog() else sendFeeling()
        }
        requireView().findViewById<TextView>(R.id.commentTextView).setOnClickListener {
            // Builds the comment editor in code: the EditText sits in a FrameLayout so it can be
            // inset by 18.dp horizontally.
            val dialogBuilder = AlertDialog.Builder(it.context).create()
            dialogBuilder.setTitle(appContext.getString(R.string.comment))
            val input = EditText(it.context)
            input.setText(feelingComment ?: "")
            val container = FrameLayout(it.context)
            // -1 is MATCH_PARENT for both width and height.
            val params = FrameLayout.LayoutParams(-1, -1)
            container.setPadding(18.dp, 0, 18.dp, 0)
            input.layoutParams = params
            container.layoutParams = params
            container.addView(input)
            dialogBuilder.setView(container)

            dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, appContext.getString(R.string.ok)) { _, _ ->
                feelingComment = input.text.toString()
                requireView().findViewById<TextView>(R.id.commentTextView).setText(feelingComment)
            }

            // Cancel leaves feelingComment and the text view unchanged.
            dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, appContext.getString(R.string.cancel)) { _, _ -> }

            dialogBuilder.show()
        }
    }
    fun showPhotoDialog(){
        addPhotoSelector()
    }


    fun sendFeeling(base64Image: String? = null) {
        // Passes the checked type id and the marker's current latitude and longitude into the
        // block; because the marker is draggable, the coordinates are read at send time, not at
        // placement.
        lets(checkedFeelingId, infoMarker?.latLng?.latitude, infoMarker?.latLng?.longitude) {feelingId, latitude, longitude ->
            val age = FirebaseAuthUtils.age
            val gender = FirebaseAuthUtils?.gender
            val feelingImage = base64Image?.let {
                // The photo always travels under the same fixed file name; with no image, image is
                // null.
                FeelingImage(it, "pocit.jpg")
            }
            val feelingsRepository = FeelingsRepository()
            val addfeeling = feelingsRepository.addfeeling(
                feelingTypeId = feelingId,
                latitude = latitude,
                longitude = longitude,
                description = feelingComment,
                image = feelingImage,
                age = age,
                gender = gender
            )



            // Observes this one request. LOADING shows the loader, and each other status hides it
            // before reporting.
            observeOnceWhenFinished(addfeeling, this, Observer
            {
                when(it.status) {
                    Status.SUCCESS -> {
                        hideLoading()
                        // isExpanded is reset before hideInfoWidnow, so the next header tap opens
                        // the panel again.
                        isExpanded = false
                        hideInfoWidnow()
                        Toast.makeText(appContext,appContext.getString(R.string.feeling_successfully_sent) , Toast.LENGTH_SHORT).show()
                    }
                    Status.ERROR_CONNECTION ->{
                        hideLoading()
                        context?.let { c -> c.showOkDialog(appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection)) }
                    }
                    Status.LOADING -> showLoading()
                    else ->{
                        hideLoading()

                        // Tries to read the error message as JSON; if nothing can be parsed or it
                        // has no message, a generic unknown-error dialog is shown instead.
                        TypeConvertors().errorFromJson(it.message)?.message?.let { msg ->
                            context?.let { c -> c.showOkDialog(appContext.getString(R.string.chyba), msg) }
                        } ?: run {
                            context?.let { c -> c.showOkDialog(appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error)) }
                        }
                    }
                }
            })
        }
    }

    fun addMarker(clickLatLng: LatLng? = null){
        // Picks the position in order: the clicked point, then the last known location when the
        // location component is activated, then the current camera target.
        val latlng = clickLatLng
            ?: mapBoxMap?.locationComponent?.takeIf { it.isLocationComponentActivated }?.lastKnownLocation?.let { LatLng(it.latitude, it.longitude) }
            ?: mapBoxMap?.cameraPosition?.target

        // Clears existing symbols so that only one marker exists; infoMarker then refers to it and
        // sendFeeling reads its coordinates.
        symbolManager?.deleteAll()
        infoMarker = symbolManager?.create(SymbolOptions()
            .withIconAnchor("center")
            .withDraggable(true)
            .withIconImage("markerIcon")
            .withLatLng(latlng))



        // Centres the camera on the marker at zoom 11.
        animateCameraToPosition(latlng!!, 11.0)
    }
    fun removeMarker(){
        symbolManager?.deleteAll()
        infoMarker = null
    }



    /**
     * Left empty; in this fragment the marker is cleared through removeMarker.
     */
    override fun removeInfoMarker() {}


    fun loadDataForFeelings() {
       // Removes the previous radio group first, so a refresh does not stack a second list under
       // the old one.
       requireView().findViewById<LinearLayout>(R.id.feelingTypesLinearLayout).removeAllViews()
       val repository = FeelingsRepository()
       val feelingTypes = repository.feelingTypes()
       observeOnceWhenFinished(feelingTypes, this, Observer{
           when(it.status) {
               Status.SUCCESS -> {
                   requireView().findViewById<ProgressBar>(R.id.progressBarInfoWindow).visible(false)
                   it.data?.let {data ->
                       addFeelingTypes(data)
                   }
               }
               Status.LOADING ->{
                   requireView().findViewById<LinearLayout>(R.id.refreshLinearLayout).visible(false)
                   requireView().findViewById<ProgressBar>(R.id.progressBarInfoWindow).visible(true)

               }
               else -> {
                   requireView().findViewById<ProgressBar>(R.id.progressBarInfoWindow).visible(false)
                   requireView().findViewById<LinearLayout>(R.id.refreshLinearLayout).visible(true)
               }
           }
       })

    }
    fun addFeelingTypes(feelingTypes: List<FeelingType>) {
        val rg = RadioGroup(requireView().findViewById<LinearLayout>(R.id.feelingTypesLinearLayout).context)
        requireView().findViewById<LinearLayout>(R.id.feelingTypesLinearLayout).addView(rg)
        rg.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        feelingTypes.forEach {
            val radioButton = RadioButton(rg.context)
            // A type with freeVoteCount 0 is shown but disabled; with 3 of 5 votes free the label
            // reads "name (3/5)".
            radioButton.isEnabled = it.freeVoteCount != 0
            radioButton.text = "${it.name} (${it.freeVoteCount}/${it.maxVoteCount})"
            // The tag carries the type id, and the checked listener casts it back to Int.
            radioButton.tag = it.id
            radioButton.layoutDirection = View.LAYOUT_DIRECTION_RTL
            radioButton.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            radioButton.setOnCheckedChangeListener { compoundButton, b ->
                if (b) checkedFeelingId = compoundButton.tag as Int
            }
            rg.addView(radioButton)
            radioButton.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        }
        val firstEnabledRadio = rg.children.firstOrNull { (it as RadioButton).isEnabled } as? RadioButton
        // Checking the first enabled button fires its listener, which sets checkedFeelingId
        // without a user tap.
        firstEnabledRadio?.isChecked = true
        // The send button stays disabled when no type has free votes.
        refreshSendbutton(firstEnabledRadio != null)
    }
    fun refreshSendbutton(enabled: Boolean) {
        // Besides enabling or disabling the button, the text colour is switched to accent or gray
        // to show the state.
        requireView().findViewById<AppCompatButton>(R.id.sendButton).isEnabled = enabled
        if (enabled) {
            requireView().findViewById<AppCompatButton>(R.id.sendButton).setTextColor(appContext.getETColor(R.color.colorAccent))
        } else {
            requireView().findViewById<AppCompatButton>(R.id.sendButton).setTextColor(appContext.getETColor(R.color.grayDelimiter))
        }
    }


    /**
     * Left empty; the feeling panel replaces the bottom info window.
     */
    override fun showBottomInfoWindow(show: Boolean, showBig: Boolean){}

    fun expand(v: View, heightPx: Int = 200.dp, timeMs: Long? = null) {
        // Starts from height 0 and visible, so the animation grows the view from nothing.
        v.layoutParams.height = 0
        v.visibility = View.VISIBLE
        val targetHeight = heightPx

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Height grows in proportion to progress, for example 400 px at 0.5 gives 200 px;
                // the final frame sets the exact target so truncation leaves no gap.
                v.layoutParams.height = if (interpolatedTime == 1f) targetHeight else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }
            override fun willChangeBounds(): Boolean = true
        }


        // Expansion speed of 1dp/ms
        a.duration = timeMs ?: (targetHeight / v.context.resources.displayMetrics.density).toLong()
        // With targetHeight 400 px and density 2.0 and no timeMs, the duration is 400 / 2.0 = 200
        // ms.
        v.startAnimation(a)
    }


    companion object {
        fun newInstance(section: SectionBrief): FeelingMapFragment {
            return FeelingMapFragment().apply {
                arguments = Bundle().apply {
                    // The section is stored as a Serializable fragment argument under
                    // "BUNDLE_KEY_SECTION", so it survives fragment recreation.
                    putSerializable("BUNDLE_KEY_SECTION", section)
                }
            }
        }
    }

    /**
     * Returns the string resource used as this map screen's accessibility text.
     */
    override fun getAccessibilityText(): String = getString(R.string.access_map_feeling)
}
