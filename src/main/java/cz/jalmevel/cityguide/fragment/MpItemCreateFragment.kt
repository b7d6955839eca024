/*
 * Builds and submits a form for creating or editing an MPItem, with fields for title, description,
 * categories, price, location, photos, GPX attachments and contact details. Which fields appear
 * comes from the BasicConf's availableParams. showData rebuilds the whole widget list from
 * fragment state: the picked image and file lists, the removed-URL sets, lat/lon/address and the
 * savedInstanceState bundle, which also holds the text typed so far. Pickers, the location child
 * fragment and the geocoding service each change that state and then call showData or update one
 * widget in place. updateSendButton shows the send FAB only when all required fields are filled,
 * and sendData turns the widgets into an MPItem for MPItemsRepository.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.RC_CAMERA_WRITEEXTERNAL
import cz.jalmevel.cityguide.constant.RC_READEXTERNAL
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.Location
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPParamsType
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.model.MpFile
import cz.jalmevel.cityguide.model.MpParent
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget

import java.io.File

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * The form works in two modes. When the item argument has a null id, sendData creates a new item;
 * otherwise it edits the existing one.
 */
class MpItemCreateFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    /**
     * This is built in onCreate and restored in onActivityCreated. It routes gallery and camera
     * results to the ImagePickerCallback that fills imagePickerPaths.
     */
    lateinit var pickerHelper: EternalPickerHelper

    /**
     * These are local paths of images picked in this session. Picker widgets pass a position in
     * this list, and the callback in onCreate replaces that slot or appends when the position
     * equals the size.
     */
    var imagePickerPaths: ArrayList<String> = ArrayList()

    /**
     * These hold server image and attachment URLs that the user deleted. getPickerWidgets and
     * getFileWigets skip them, so the deletion lasts across rebuilds, while item itself is never
     * changed.
     */
    var removedImageUrls: HashSet<String> = HashSet()
    var removedPdfUrls: HashSet<String> = HashSet()

    /**
     * These are content URIs of GPX files picked in this session. They are saved as a Serializable
     * in onSaveInstanceState and read back in onCreate.
     */
    var filesPickerPaths : ArrayList<Uri> = ArrayList()

    /**
     * These record which widget started the current image or file pick, so the result that arrives
     * later lands in the right slot. They are saved with the instance state because the pick may
     * outlive the fragment.
     */
    var pickedKey: Int? = null
    var filePickedKey: Int? = null

    /**
     * This is never null after onCreate, which replaces a null bundle with an empty one. Text
     * widgets write each edit into it and read it back on every rebuild, so typed text survives
     * showData.
     */
    var savedInstanceState: Bundle? = null

    /**
     * A null lat makes showData ask for the device location. After a restart, lat and lon come
     * from the saved bundle only when their keys are present.
     */
    var lat: Double? = null
    var lon: Double? = null
    var address: String? = null

    /**
     * Edit mode controls whether fields are editable, whether delete and add slots appear and
     * whether the FAB is added.
     */
    var editMode = true

    var itemType: ItemType? = null

    var sectionSlug: String? = null

    var sectionCategories: HashMap<String, String>? = null

    /**
     * This is the item being edited, or an empty MPItem when creating. Its images, attachments and
     * contacts seed the widgets, and its id picks create or edit in sendData.
     */
    var item: MPItem = MPItem()

    /**
     * The categories are kept with their checked flags. The category text shown in the form is
     * derived from it, and sendData sends the checked ids.
     */
    var filterConf: FilterConf? = null
    var basicConf: BasicConf? = null

    /**
     * Stores the new category selection, rewrites the text of the category widget in place without
     * rebuilding the list, and rechecks the send button because that field may be required.
     */
    fun cattegoriesChoosen(filterConf: FilterConf) {
        this.filterConf = filterConf
        val widget =
            getW().adapter?.model?.find { it.idString == KEY_FILTER_CAT } as? EditTextWidget
        widget?.run {
            this.textValue = getTextFromFilterConf(filterConf)
        }
        widget?.let {
            getW().adapter?.updateWidget(it)
        }
        updateSendButton()
    }

    /**
     * Joins the names of checked main categories and checked subcategories in list order,
     * separated by commas. For example, main "Food" checked with sub "Cafe" checked and sub "Bar"
     * unchecked gives "Food, Cafe". No checked entries gives an empty string, which counts as
     * empty for a required field.
     */
    fun getTextFromFilterConf(filterConf: FilterConf) : String {
        var categoriesString = ""
        filterConf.categories?.forEach {
            if (it.main?.checked == true) {
                if (categoriesString != "") categoriesString += ", "
                categoriesString += it.main?.name
            }
            it.subCategories?.forEach {
                if (it.checked == true) {
                    if (categoriesString != "") categoriesString += ", "
                    categoriesString += it.name
                }
            }
        }
        return categoriesString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The field keeps a bundle even on a first start, so widget text can always be written
        // into it. The parameter itself stays nullable and is used for the restores below.
        this.savedInstanceState = savedInstanceState ?: Bundle()
        arguments?.getParcelable<MPItem>(MP_ITEM)?.run {
            this@MpItemCreateFragment.item = this
        }
        // A selection restored from the saved state keeps the user's checks. Only when there is
        // none is the argument copy taken and fully unchecked below.
        this.filterConf = savedInstanceState?.getParcelable(FILTER_CONF)
        basicConf = arguments?.getParcelable<BasicConf>(BASIC_CONF)


        if(filterConf == null && arguments?.getParcelable<FilterConf>(FILTER_CONF)!= null) {
            filterConf = arguments?.getParcelable<FilterConf>(FILTER_CONF)
            filterConf?.categories?.forEach {
                it.main?.checked = false
                it.subCategories?.forEach {
                    it.checked = false
                }
            }
        }

        // This marks every category whose id appears in item.categories as checked. For a new item
        // with no categories, the selection stays all unchecked.
        filterConf?.categories?.forEach {
            item.categories?.run {
                if(this.contains(it.main?.id)) {
                    it.main?.checked = true
                }
            }
            it.subCategories?.forEach {
                item.categories?.run {
                    if(this.contains(it.id)) {
                        it.checked = true
                    }
                }
            }
        }
        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)
        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>
        // Both picked lists default to empty on a first start.
        imagePickerPaths = (savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String>) ?: ArrayList()
        filesPickerPaths = (savedInstanceState?.getSerializable(KEY_FILES_PATHS) as? ArrayList<Uri>) ?: ArrayList()
        // Bundle.getInt returns 0 for a missing key. So on a restart without a pick these become
        // 0, and they stay null only on a first start.
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = savedInstanceState?.getInt(KEY_PICKED_FILE)

        // containsKey is needed because getDouble would return 0.0 for a missing key.
        // onSaveInstanceState writes KEY_LAT only when lat is non-null.
        lat =
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) savedInstanceState.getDouble(
                KEY_LAT
            ) else item.location?.latitude
        lon =
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LON)) savedInstanceState.getDouble(
                KEY_LON
            ) else item.location?.longitude
        // A saved address wins over the item's stored place name.
        address = savedInstanceState?.getString(KEY_ADDRESS) ?: item.location?.place

        pickerHelper = EternalPickerHelper(this, object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                // Only the first chosen image is used. A missing path or pick position drops the
                // result.
                val path = images?.firstOrNull()?.originalPath ?: return
                val key = pickedKey ?: return
                // Replace the picked slot, or append when the "add" slot was used
                if (key < imagePickerPaths.size) {
                    imagePickerPaths[key] = path
                } else {
                    imagePickerPaths.add(path)
                }
                showData()
            }

            override fun onError(message: String?) {
                Timber.e(message)
            }
        })

        // The fields are set up before super.onCreate, presumably so the base class sees them when
        // it builds the UI. This reason is an inference, so keep the order when changing this
        // method.
        super.onCreate(savedInstanceState)
    }

    /**
     * Shows the toolbar with the section colour and title and hides the bottom navigation.
     * locationPicked, back and a successful send call this again to restore the toolbar.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(
            getSectionColor(),
            arguments?.getString(SECTION_TITLE) ?: "",
            true
        )
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /**
     * This returns true only when no child fragment is stacked. Otherwise it pops the top child,
     * such as the location picker added by showLocationPicker, and returns false.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount < 1) {
            return true
        } else {
            childFragmentManager.popBackStack()
        }

        return false
    }


    /**
     * Reads the current values from the widgets, not from item, so only fields that are currently
     * shown contribute. A field with no widget gives null.
     */
    fun sendData() {
        val name =
            (getW().adapter?.model?.find { it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val description =
            (getW().adapter?.model?.find { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        val contactName =
            (getW().adapter?.model?.find { it.idString == KEY_CONTACT_NAME } as? EditTextWidget)?.textValue
        val contactPhoneNumber =
            (getW().adapter?.model?.find { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget)?.textValue
        val contactEmail =
            (getW().adapter?.model?.find { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget)?.textValue
        val price =
            (getW().adapter?.model?.find { it.idString == KEY_PRICE } as? EditTextWidget)?.textValue
        val photosBase64 = ArrayList<MpFile>()
        // This matches every widget whose id starts with the image key, including the empty add
        // slot.
        getW().adapter?.model?.filter { it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }?.forEach {
            val imagePath = (it as? ImagePickWidget2)?.imagePath
            imagePath?.let {
                // A locally picked photo is read fully into memory and sent as Base64 content,
                // with its file name.
                val file = File(imagePath)
                val base64 = convertToBase64(file)
                photosBase64 += MpFile(base64, null,file.name, null, null)
            } ?: run {
                // A server photo that is still shown is sent back by id, name and url, with no
                // content. This lets the server keep it without a re-upload. A url that matches no
                // item image adds nothing.
                val url = (it as? ImagePickWidget2)?.imageUrl
                val mpFile = item.images?.find {
                    it.url == url
                }
                mpFile?.run {
                    photosBase64 += MpFile(null, id, name, null, url)
                }
            }
        }


        // A fresh MPItem is built, so any field of item not copied here is not sent.
        var mpItem = MPItem()
        mpItem.id = item.id
        // Only the create variant of newInstance puts the slug, so in edit mode the parent slug
        // falls back to "".
        mpItem.parent = MpParent(null, arguments?.getString(BUNDLE_SECTION_SLUG) ?: "")
        mpItem.title = name
        mpItem.text = description ?: ""


        val availableParams = basicConf?.availableParams

        // Location is sent only when the configuration offers WHERE. Then lat, lon and address are
        // sent as they are, even if they are null.
        if(basicConf != null && availableParams?.contains(MPParamsType.WHERE) == true) {
            mpItem.location = Location(lat, lon, address)
        }

        filterConf?.let {
            it.categories?.let {
                // The checked ids are flattened per category: the main id when checked, then its
                // checked subcategory ids. For example, main 5 checked with subs 7 checked and 8
                // unchecked gives [5, 7].
                mpItem.categories =
                    it.flatMap { category ->
                        listOfNotNull(category.main?.id.takeIf { category.main?.checked == true }) + category.subCategories
                            .orEmpty()
                            .mapNotNull { subCategory -> subCategory.id.takeIf { subCategory.checked } }
                    }

            }
        }


        mpItem.price = price?.toDoubleOrNull()
        mpItem.images = photosBase64

        // Contacts are sent only with a non-blank email. A blank phone field is still sent as a
        // one-element list.
        if (contactEmail?.isNotBlank() == true) {
            mpItem.contacts = listOf(
                MpContact(
                    emails = listOf(contactEmail),
                    phones = contactPhoneNumber?.let { listOf(it) },
                    name = contactName
                )
            )
        }



        getW().showLoading()
        // This hides the loader, restores the toolbar and leaves the form. It runs only through
        // the observeOnceWhenFinished callbacks below.
        val handleSuccessResponse = {
            getW().hideLoading()
            prepareNavigation(requireActivity())
            requireActivity().onBackPressed()
        }
        // A null id means a new item, so createItem is called. Any other id edits the existing
        // item.
        when (mpItem.id == null) {
            true -> {
                MPItemsRepository.createItem(mpItem)?.observeOnceWhenFinished(viewLifecycleOwner) {
                    handleSuccessResponse.invoke()
                }
            }
            false -> {
                MPItemsRepository.editItem(mpItem)?.observeOnceWhenFinished(viewLifecycleOwner) {
                    handleSuccessResponse.invoke()
                }
            }
        }
    }

    /**
     * The whole file is read into memory. NO_WRAP produces one line without line breaks.
     */
    fun convertToBase64(attachment: File): String {
        return Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP)
    }

    /**
     * Each call rebuilds the full widget list from state instead of patching it, so every mutation
     * of the lists or sets only needs to call this.
     */
    override fun showData() {
        // The location lookup runs asynchronously. The where widget gets its text later from
        // AddressResultReceiver.
        if (lat == null) {
            handleLocation()
        }
        val dynamicModel = MyDynamicWidgetListModel()
        dynamicModel.addAll(getWidgets())
        getW().adapter?.updateData(dynamicModel)

        updateSendButton()
    }

    /**
     * The request code matches the annotation, so EasyPermissions calls this method again after
     * the user grants fine location.
     */
    @AfterPermissionGranted(1003)
    fun handleLocation() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            locationLiveData()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getAppContext().getString(cz.jalmevel.et_kutils.R.string.perms_req_location_kutils),
                1003,
                *perms
            )
        }
    }

    /**
     * This observes one location fix and hands over the second element of the pair it delivers.
     */
    fun locationLiveData() {
        LocationLiveData(requireActivity()).observeOnce {
            handleRecievedLocation(it.second)
        }
    }

    /**
     * A null location leaves lat and lon unchanged, so the next showData asks again.
     */
    fun handleRecievedLocation(loc: android.location.Location?) {
        loc?.let {
            lat = it.latitude
            lon = it.longitude
            getPlaceName()
        }
    }

    /**
     * Without a Geocoder backend no lookup is started, and address stays as it was.
     */
    private fun getPlaceName() {
        if (lat == null || lon == null) return
        if (!Geocoder.isPresent()) {
            return
        }

        startIntentService(lat ?: return, lon ?: return)
    }

    /**
     * This receives the geocoding result from FetchAddressIntentService and writes it into address
     * and into the where widget.
     */
    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Result code 0 is treated as success. Any other code, or a blank address, falls back
            // to the coordinates.
            if (resultCode == 0) {
                showResult(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            } else { //Error handling
                showResult()
                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            }
        }
        fun showResult(toDisplay: String? = null) {

            // The fallback text is the coordinates joined by " , ", for example "50.08 , 14.42".
            // If lat is null, the text contains "null".
            this@MpItemCreateFragment.address = if (toDisplay.isNullOrBlank()) this@MpItemCreateFragment.lat.toString() + " , " + this@MpItemCreateFragment.lon.toString() else toDisplay

            (getW().adapter?.model?.find {
                it.idString == KEY_WHERE
            } as? EditTextWidget)?.run {
                this.textValue = address
                getW().adapter?.updateWidget(this)
            }
        }

    }

    /**
     * Does nothing without a FilterConf. The tag lookup stops a second dialog from opening while
     * one is already shown.
     */
    fun showCategoryDialogPicker() {
        filterConf?.let {
            val ft = childFragmentManager.beginTransaction()
            val prev = childFragmentManager.findFragmentByTag("dialog_category")
            if (prev != null) {
                return
            }
            val newFragment = MpCategoryPickerDialog.newInstance(it)

            newFragment.show(ft, "dialog_category")
        }
    }

    /**
     * Fields are built in a fixed order: title, description, categories, price, where, gallery,
     * GPX, contacts, then a spacer. Each field appears only when its MPParamsType is in
     * availableParams, and required flags come from isParamRequired.
     */
    fun getWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val data: MutableList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> =
            mutableListOf()

        if(basicConf?.availableParams?.contains(MPParamsType.TITLE) == true) {
            data += getEditTextWidget(
                KEY_NAME,
                hint = "Název",
                textFromItem = item.title,
                required = basicConf?.isParamRequired(MPParamsType.TITLE) == true
                )
        }

        if(basicConf?.availableParams?.contains(MPParamsType.DESCRIPTION) == true) {
            data += getEditTextWidget (
                KEY_DESCRIPTION,
                hint = "Popis",
                textFromItem = item.text ?: item.textHtml,
                required = basicConf?.isParamRequired(MPParamsType.DESCRIPTION) == true)
        }

        if(basicConf?.availableParams?.contains(MPParamsType.CATEGORIES) == true) {
            // Categories and price are built only when a FilterConf exists. Price also depends on
            // CATEGORIES being offered.
            filterConf?.let {
                data += (
                    getFilterCatWidget(
                            key = KEY_FILTER_CAT,
                            required = basicConf?.isParamRequired(MPParamsType.CATEGORIES) == true,
                        )
                )

                if(basicConf?.availableParams?.contains(MPParamsType.PRICE) == true) {

                    // The cast is needed because the helper returns the generic widget type, and
                    // inputTypeEditText is set on the concrete EditTextWidget.
                    val editTextWidget = (getEditTextWidget(
                        KEY_PRICE,
                        hint = "Cena v Kč",
                        textFromItem = item.price?.toString(),
                        required = basicConf?.isParamRequired(MPParamsType.PRICE) == true
                    ) as EditTextWidget)

                    editTextWidget.inputTypeEditText =
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                    data += editTextWidget
                }
            }
        }


        if(basicConf?.availableParams?.contains(MPParamsType.WHERE) == true) {

            // Outside edit mode, the where field is shown only when the item has coordinates. The
            // gallery and GPX blocks below use the same coordinate check.
            if (editMode || (item.location?.latitude != null && item.location?.longitude != null)) {
                data += getWhereWidget(
                    key = KEY_WHERE,
                    required = basicConf?.isParamRequired(MPParamsType.WHERE) == true
                )
            }

        }


        if(basicConf?.availableParams?.contains(MPParamsType.GALLERY) == true) {
            if (editMode || (item.location?.latitude != null && item.location?.longitude != null)) {
                data += getPickerWidgets()
            }
        }

        if(basicConf?.availableParams?.contains(MPParamsType.GPX_FILE) == true) {
            if (editMode || (item.location?.latitude != null && item.location?.longitude != null)) {
                data += getFileWigets()
            }
        }

        if(basicConf?.availableParams?.contains(MPParamsType.CONTACTS) == true) {
            // The contact name is always required and the phone never is. Name and email default
            // to the signed-in user's values when the item has no contact.
            if (editMode || !item.contacts.isNullOrEmpty()) {
                val contacts = item.contacts?.firstOrNull()

                data += getEditTextWidget(KEY_CONTACT_NAME, hint = "Jméno zadavatele", textFromItem =  contacts?.name ?: FirebaseAuthUtils.name, required = true)

                data += getEditTextWidget(KEY_CONTACT_PHONE_NUMBER, hint = "Telefoní číslo", textFromItem = contacts?.phones?.firstOrNull(),required =  false)

                data += getEmailWidget(
                    KEY_CONTACT_EMAIL,
                    contacts?.emails?.firstOrNull() ?: FirebaseAuthUtils.email,
                    basicConf?.isParamRequired(MPParamsType.CONTACTS) == true)
            }
        }

        // This leaves 80dp of empty space after the last field, where the bottom-anchored send
        // button sits.
        data += SpaceWidget().apply {
            this.heightPx = getDp(80)
        }


        return data
    }

    /**
     * The text comes from the live bundle first, then from the item. Every edit is written back
     * under the same key and rechecks the send button.
     */
    fun getEmailWidget(
        key: String,
        textFromItem: String?,
        required: Boolean = false
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {

        return EditTextWidget(key).apply {
            hint = getAppContext().getString(cz.jalmevel.et_kutils.R.string.email_sender_kutils)
            editable = editMode
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            this.required = required
            this.textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    savedInstanceState?.putString(key, textNew)
                    updateSendButton()
                }
            }
            // The widget's validator uses the same email check as updateSendButton.
            this.validator = { ValidatorUtil.isEmailValid(it) }
            paddingBottomPx = getDp(0)
            inputTypeEditText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }

    }

    /**
     * Server attachments come first, minus the removed URLs, then the picked files, then an empty
     * add slot in edit mode.
     */
    fun getFileWigets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val attachments = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()

        var imageIndex = 0

        item.attachments?.forEach { attachment ->
            val uri = Uri.parse(attachment.url)
            if (removedPdfUrls.contains(attachment.url).not()) {
                // A server attachment passes the list size as its index, so a file picked over it
                // is added at the end in onActivityResult, and the server attachment stays. A
                // missing name defaults to "priloha.pdf".
                attachments += getFileWidget("${KEY_FILES_PATHS}_${imageIndex}", filesPickerPaths.size, uri = uri, name = attachment.name ?: "priloha.pdf")
                imageIndex++
            }
        }

        // A picked file passes its own position, so a new pick replaces it in place.
        filesPickerPaths.forEachIndexed { pathIndex, it ->
            attachments += getFileWidget("${KEY_FILES_PATHS}_${imageIndex}", pathIndex, uri = it)
            imageIndex++
        }

        if (editMode) {
            attachments += getFileWidget(
                "${KEY_FILES_PATHS}_${filesPickerPaths.size}",
                filesPickerPaths.size
            )
        }

        return attachments
    }

    /**
     * index is the slot in filesPickerPaths that a pick from this widget writes to. uri is what
     * the widget shows.
     */
    fun getFileWidget(
        key: String,
        index: Int,
        uri: Uri? = null,
        name: String? = null
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return FileWidget(key).apply {
            this.uri = uri
            this.name = name

            // The close button exists only for a filled slot in edit mode.
            onCloseClickListener = if (uri == null || !editMode) null else {
                View.OnClickListener {
                    val string = uri.toString()
                    // A URI starting with "http" is a server attachment and is hidden through
                    // removedPdfUrls. Anything else is a picked content URI and is dropped from
                    // the list.
                    if(!string.startsWith("http")) {
                        // A picked file's widget index is its position in filesPickerPaths.
                        this@MpItemCreateFragment.filesPickerPaths.removeAt(index)
                    }else {
                        removedPdfUrls.add(uri.toString())
                    }
                    this@MpItemCreateFragment.showData()
                }
            }

            paddingBottomPx = getDp(0)
            hint = "Přidejte přílohu GPX"

            // Tapping records the slot, then opens a GPX chooser. The result comes back to
            // onActivityResult under RC_FILE.
            setOnClickListener(if (editMode.not()) null else View.OnClickListener {
                filePickedKey = index
                startActivityForResult(IntentUtils.selectGpx(), RC_FILE)
            })
        }
    }

    /**
     * Same layout as the attachments: server images, then picked paths, then an add slot in edit
     * mode whose index equals the list size.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val pickerWidgets = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()

        var imageIndex = 0

        item.images?.forEach {
            if (removedImageUrls.contains(it.url).not()) {
                // Server images come first in the widget list and picked paths follow. A picked
                // image passes its position in imagePickerPaths as the index, so pickedKey for a
                // picked image is its position in that list; a server image passes the list's
                // size, so an image picked over it is appended.
                pickerWidgets += getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${imageIndex}", imagePickerPaths.size, url = it.url)
                imageIndex++
            }
        }

        imagePickerPaths.forEachIndexed { pathIndex, it ->
            pickerWidgets += getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${imageIndex}", pathIndex, path = it)
            imageIndex++
        }

        if (editMode) {
            pickerWidgets += getPickerWidget(
                "${KEY_IMAGE_PICKER_PATHS}_${imagePickerPaths.size}",
                imagePickerPaths.size
            )
        }

        return pickerWidgets
    }

    fun getPickerWidget(key: String, index: Int, path: String? = null, url: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return ImagePickWidget2(key = key).apply {
            // Delete is offered only for slots with content, so the empty add slot shows none.
            showDelete = editMode && (path != null || url != null)
            btnOnClick = if (!editMode) null else View.OnClickListener {
                pickedKey = index
                addPhotoSelector()
            }
            paddingBottomPx = getDp(0)
            delegate = object : IImagePicker2Delegate {
                // Any change reported by the widget is treated as removal: the picked path is
                // dropped by value, or the server URL is marked removed, and then the list is
                // rebuilt.
                override fun photoChanged(imagePath: String?, thumbnailPath: String?) {
                    if (path != null) {
                        imagePickerPaths.remove(path)
                    }
                    url?.let { removedImageUrls.add(it) }
                    showData()
                }
            }
            imagePath = path
            imageUrl = url
        }
    }

    /**
     * The text is only derived from filterConf and is never typed. A tap in edit mode opens the
     * category dialog, and cattegoriesChoosen writes the new text back.
     */
    fun getFilterCatWidget(
        key: String,
        backroundColorRes: Int = R.color.transparent,
        required: Boolean
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = "Kategorie"
            textValue = filterConf?.let {
                getTextFromFilterConf(it)
            }

            this.editable = editMode
            this.paddingBottomPx = getDp(0)
            this.required = required
            this.textChangedDelegate = object: IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    updateSendButton()
                }
            }
            this.clickable = true
            setOnClickListener (if(editMode) View.OnClickListener {
                showCategoryDialogPicker()
            } else null)

            this.bgColorRes = backroundColorRes
        }
    }

    /**
     * This shows the current address, or null before one is known. A tap opens the location picker
     * and hides the FAB until a location is picked.
     */
    fun getWhereWidget(
        key: String,
        showLocation: Boolean = false,
        backroundColorRes: Int = R.color.transparent,
        required: Boolean
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = getAppContext().getString(R.string.where_kutils)
            textValue = address
            paddingBottomPx = getDp(0)
            editable = editMode
            this.clickable = true
            this.required = required
            this.textChangedDelegate = object: IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    updateSendButton()
                }
            }
            setOnClickListener(if(!editMode) null else View.OnClickListener {
                showLocationPicker()
                fab?.hide()
            })
            this.bgColorRes= backroundColorRes
        }
    }


    /**
     * Like getEmailWidget, the text is read from the live bundle before the item value and written
     * back on each edit. This keeps input through showData rebuilds.
     */
    fun getEditTextWidget(
        key: String,
        hint: String,
        textFromItem: String?,
        required: Boolean = false
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {

        return EditTextWidget(key).apply {
            this.hint = hint
            this.editable = editMode
            this.textValue = savedInstanceState?.getString(key) ?: textFromItem

            textChangedDelegate = object: IEditTextDelegate {
                override fun afterTextChanged(title: String, valid: Boolean) {
                    savedInstanceState?.putString(key, title)
                    updateSendButton()
                }
            }

            paddingBottomPx = getDp(0)
            this.required = required
            this.validator = this.validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
    }


    /**
     * Choice 0 opens the gallery, and any other choice opens the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(
            getAppContext().getString(R.string.select_photo_kutils),
            listOf(
                getAppContext().getString(R.string.gallery_kutils),
                getAppContext().getString(R.string.camera_kutils)
            )
        ) { _, i ->
            when (i) {
                0 -> pickImageGallery()
                else -> pickImageCamera()
            }
        }
    }

    /**
     * The picker goes onto the child back stack inside the form's coordinator layout.
     * onBackPressed pops it, and it reports back through locationPicked and back.
     */
    fun showLocationPicker() {
        childFragmentManager.beginTransaction().add(
            R.id.containerCoordinatorLayout,
            LocationPickerFragment.newInstance(lat, lon)
        ).addToBackStack(null).commit()
    }

    /**
     * The receiver is created lazily on first use. Handler() binds to the looper of the calling
     * thread, so results are delivered on that thread, here the main thread.
     */
    private val resultReceiver: AddressResultReceiver by lazy { AddressResultReceiver(Handler()) }

    /**
     * The fragment's receiver and a Location holding the coordinates are passed as extras. The
     * service answers through AddressResultReceiver.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        if (activity == null) return
        val intent = Intent(activity, FetchAddressIntentService::class.java).apply {
            putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver)
            putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", android.location.Location("").apply {
                latitude = lat
                longitude = lng
            })
        }
        activity?.startService(intent)
    }

    /**
     * After a grant, EasyPermissions calls this again through the annotation, so the pick
     * continues without another tap.
     */
    @AfterPermissionGranted(RC_READEXTERNAL)
    private fun pickImageGallery() {
        activity ?: return

        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            EasyPermissions.requestPermissions(
                this, getAppContext().getString(R.string.perms_req_storage_kutils),
                RC_READEXTERNAL, *perms
            )
        }
    }

    /**
     * The camera needs both camera and storage-write permission. A missing one asks for both.
     */
    @AfterPermissionGranted(RC_CAMERA_WRITEEXTERNAL)
    private fun pickImageCamera() {
        activity ?: return

        val perms = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getAppContext().getString(R.string.perms_req_storage_camera_kutils),
                RC_CAMERA_WRITEEXTERNAL, *perms
            )
        }
    }

    /**
     * A GPX result replaces the slot at filePickedKey when it exists, or inserts there when the
     * key equals the size. For example, [a, b] with key 1 gives [a, new], and with key 2 gives [a,
     * b, new]. All other request codes go to the image picker helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_FILE) {
            val file = data?.data ?: return
            val key = filePickedKey ?: return
            if (filesPickerPaths.size > key) {
                filesPickerPaths.removeAt(key)
            }
            filesPickerPaths.add(key, file)
            showData()
        } else {
            pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The picker helper's own state is restored here, separately from onCreate. addFab needs
        // the view, which exists by this point.
        pickerHelper.loadInstanceState(savedInstanceState)

        addFab(requireContext())

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) { }

    /**
     * Only a permanent denial leads to the settings dialog. A plain denial leaves the form
     * unchanged.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getAppContext().getString(R.string.permanently_denied_kutils))
                .setRationale(getAppContext().getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Forwarding the result is what lets EasyPermissions call the callbacks and re-run the
        // @AfterPermissionGranted methods.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each widget value is saved under its widget key, which is the key the widget builders
        // read from the restored bundle.
        pickerHelper.saveInstanceState(outState)
        filterConf?.let {
            outState.putParcelable(FILTER_CONF, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_PRICE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PRICE, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_EMAIL, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_CONTACT_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_NAME, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_PHONE_NUMBER, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_NAME, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DESCRIPTION, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_CATEGORY } as? TextPickerWidget<*, *>)?.selectedItem?.let {
            outState.putString(KEY_CATEGORY, it as String)
        }
        (getW().adapter?.model?.find { it.idString == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_WHEN, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DMS_PHONE, it
            )
        }
        (getW().adapter?.model?.find { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_MESSAGE, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_COST, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_BANK, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PHONE, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_EMAIL, it)
        }
        (getW().adapter?.model?.find { it.idString == KEY_SOLD } as? SwitchWidget)?.let {
            outState.putBoolean(KEY_SOLD, it.isChecked)
        }
        // Coordinates are written only when known, which matches the containsKey checks in
        // onCreate.
        lat?.let {
            outState.putDouble(KEY_LAT, it)
        }
        lon?.let {
            outState.putDouble(KEY_LON, it)
        }
        address?.let {
            outState.putString(KEY_ADDRESS, it)
        }
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putSerializable(KEY_FILES_PATHS, filesPickerPaths)

        pickedKey?.let {
            outState.putInt(KEY_PICKED_IMAGE, it)
        }
        filePickedKey?.let {
            outState.putInt(KEY_PICKED_FILE, it)
        }
        outState.putBoolean(KEY_EDIT_MODE, editMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * The FAB is the form's send button. It is attached directly to the coordinator layout, not to
     * the widget list.
     */
    var fab: FloatingActionButton? = null
    fun addFab(context: Context) {
        if (editMode.not()) return
        val container = view?.findViewById<CoordinatorLayout>(R.id.containerCoordinatorLayout)
        // If the view was recreated, the old FAB belongs to a detached container. Dropping the
        // reference makes a new FAB get inflated into the current one.
        if (fab?.parent != container) {
            fab = null
        }
        if (fab == null) {
            fab = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton
            container?.addView(fab)
            // The params come from addView, because the FAB is inflated without a parent. They
            // place it at the bottom right with 16dp margins.
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = Gravity.BOTTOM or Gravity.RIGHT
            params?.bottomMargin = getDp(16)
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            params?.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            fab?.layoutParams = params

            fab?.setImageResource(R.drawable.icon_send_2)

            fab?.setOnClickListener { sendData() }
            fab?.visibility = View.VISIBLE
        }
    }

    /**
     * The FAB is shown and enabled only when every required text widget passes. The contact email
     * must be a valid address, and any other required field must be non-empty. For example, a
     * required empty title hides and disables it. Non-required fields never block sending.
     */
    fun updateSendButton() {
        var ready = true
        getW().adapter?.model?.filterIsInstance<EditTextWidget>()?.filter {
            it.required
        }?.forEach {
            if (it.idString == KEY_CONTACT_EMAIL) {
                if (!ValidatorUtil.isEmailValid(it.textValue ?: "")) {
                    ready = false
                }
            } else {
                if (it.textValue.isNullOrEmpty()) {
                    ready = false
                }
            }
        }

        if (ready) fab?.show() else fab?.hide()
        fab?.isEnabled = ready
    }

    /**
     * The send button is rechecked before the new coordinates are stored. When both values are
     * non-null, a reverse geocode updates the address later, and the toolbar is restored after the
     * child picker.
     */
    override fun locationPicked(lat: Double?, lon: Double?) {
        updateSendButton()
        this.lat = lat
        this.lon = lon
        lets(lat, lon) {
            la, lo -> startIntentService(la, lo)
        }
        (activity as? MainActivity)?.showToolbar(
            getSectionColor(),
            arguments?.getString(SECTION_TITLE) ?: "",
            true
        )
    }

    /**
     * Called when the location picker is dismissed, to restore this form's toolbar and navigation.
     */
    override fun back() {
        activity?.let {
            prepareNavigation(it)
        }
    }

    companion object {
        const val BASIC_CONF = "BASIC_CONF"
        const val FILTER_CONF = "FILTER_CONF"
        const val MP_ITEM = "MP_ITEM"
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val SECTION_TITLE = "SECTION_TITLE"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"
        const val KEY_EDIT_MODE = "KEY_EDIT_MODE"
        const val KEY_PRICE = "KEY_PRICE"
        const val KEY_CONTACT_EMAIL = "KEY_CONTACT_EMAIL"
        const val KEY_CONTACT_NAME = "KEY_CONTACT_NAME"
        const val KEY_CONTACT_PHONE_NUMBER = "KEY_CONTACT_PHONE_NUMBER"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_SOLD = "KEY_SOLD"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        const val KEY_FILTER_CAT = "KEY_FILTER_CAT"

        /**
         * This variant creates a new item in the given section, so the fragment keeps an empty
         * MPItem with a null id.
         */
        fun newInstance(filterConf: FilterConf, slugName: String, title: String, basicConf: BasicConf?) = MpItemCreateFragment().apply {
            arguments = Bundle().apply {
                putParcelable(BASIC_CONF, basicConf)
                putParcelable(FILTER_CONF, filterConf)
                putString(BUNDLE_SECTION_SLUG, slugName)
                putString(SECTION_TITLE, title)

            }
        }

        /**
         * This variant edits an existing item. No section slug is stored, so sendData sends "" as
         * the parent slug.
         */
        fun newInstance(item: MPItem, filterConf: FilterConf?, basicConf: BasicConf?, title: String) = MpItemCreateFragment().apply {
            arguments = Bundle().apply {
                putParcelable(BASIC_CONF, basicConf)
                putParcelable(FILTER_CONF, filterConf)
                putParcelable(MP_ITEM, item)
                putString(SECTION_TITLE, title)

            }
        }
        /**
         * This request code separates GPX picks from image picker results in onActivityResult.
         */
        const val RC_FILE = 11221
    }

}
