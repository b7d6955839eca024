/*
 * Builds and drives a form that creates or edits one EditorItem, shown as a list of dynamic
 * widgets whose set and order depend on the item type. Text inputs, the category picker and the
 * sold switch write their values into the savedInstanceState field. showData rebuilds the whole
 * widget list from that bundle, the item and the local pick lists, so every change in data is
 * followed by showData. Images arrive through EternalPickerHelper after a permission check, PDFs
 * through an activity result, and a location through a child LocationPickerFragment whose
 * coordinates FetchAddressIntentService turns into an address delivered to AddressResultReceiver.
 * sendData reads the widgets back, Base64-encodes local files and then creates or updates the item
 * through CityguideClient.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.RC_CAMERA_WRITEEXTERNAL
import cz.jalmevel.cityguide.constant.RC_READEXTERNAL
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorSingleItemResponse
import cz.jalmevel.cityguide.utils.AttachmentBase64
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.io.File
import java.util.Calendar
import java.util.TreeMap

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Implements the EasyPermissions callbacks so denied permissions can be handled, and
 * ILocationPickerFragment so the child location picker can report coordinates through
 * locationPicked and report its closing through back.
 */
open class EditorItemFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    companion object {
        /**
         * Argument keys. The edit factory uses BUNDLE_EDITOR_ITEM, the create factory uses the
         * type and slug keys, and both pass the categories map; onCreate reads all four.
         */
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"

        /**
         * Factory for editing an existing item: no explicit type is stored, so onCreate takes the
         * type from item.type, and sendData takes the update path when the item carries an id.
         */
        fun newInstance(item: EditorItem, categories: HashMap<String, String>?): EditorItemFragment {
            return EditorItemFragment()
                .apply { arguments = Bundle().apply {
                    putSerializable(BUNDLE_EDITOR_ITEM, item)
                    putSerializable(BUNDLE_SECTION_CATEGORIES, categories)
                } }
        }

        /**
         * Factory for a new item: there is no EditorItem, so item?.id is null and sendData sends a
         * create request under this section slug.
         */
        fun newInstance(
            itemType: ItemType,
            sectionSlug: String,
            categories: HashMap<String, String>?
        ): EditorItemFragment {
            return EditorItemFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_EDITOR_ITEM_TYPE, itemType)
                    putSerializable(BUNDLE_SECTION_SLUG, sectionSlug)
                    putSerializable(BUNDLE_SECTION_CATEGORIES, categories)
                }
            }
        }

        /**
         * Each KEY_ value has two roles: it is the idString of a widget, and the key under which
         * that widget's value sits in the saved bundle. The picker and file keys are prefixes that
         * get "_" plus a running index.
         */
        const val KEY_NAME = "KEY_NAME"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"
        const val KEY_REMOVED_IMAGE_URLS = "KEY_REMOVED_IMAGE_URLS"
        const val KEY_REMOVED_PDF_URLS = "KEY_REMOVED_PDF_URLS"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_EDIT_MODE = "KEY_EDIT_MODE"
        const val KEY_SOLD = "KEY_SOLD"

        /**
         * Request code of the PDF pick started in getFileWidget; onActivityResult handles this
         * code itself and hands every other code to pickerHelper.
         */
        const val RC_FILE = 11221
    }

    /**
     * Created lazily on first use in startIntentService; the parameterless Handler binds to the
     * looper of the thread that first touches it.
     */
    private val resultReceiver: AddressResultReceiver by lazy { AddressResultReceiver(Handler()) }
    /**
     * Assigned in onCreate; onActivityCreated, onActivityResult, onSaveInstanceState and the pick
     * methods all expect it to be set by then.
     */
    lateinit var pickerHelper: EternalPickerHelper

    var item: EditorItem? = null
    var sectionCategories: HashMap<String, String>? = null
    var itemType: ItemType? = null
    var sectionSlug: String? = null
    /**
     * Working bundle, not only restored state: widget builders read initial values from it and
     * widget callbacks write edits back into it, so a rebuild by showData keeps what the user
     * typed.
     */
    var savedInstanceState: Bundle? = null
    /**
     * Current location choice. It comes from the saved state, then from the item, and later from
     * locationPicked; address is replaced once the geocoding result arrives.
     */
    var lat: Double? = null
    var lon: Double? = null
    var address: String? = null
    /**
     * Local image paths, kept apart from the item's server photos; positions in this list are what
     * pickedKey and the delete arithmetic refer to.
     */
    var imagePickerPaths: ArrayList<String?> = ArrayList()
    /**
     * URLs of server photos and attachments the user removed. Their widgets are left out on
     * rebuild, and their counts take part in the conversion from display index to position in the
     * local lists.
     */
    var removedImageUrls: HashSet<String?> = HashSet()
    var removedPdfUrls: HashSet<String?> = HashSet()
    /**
     * Local PDF URIs picked by the user, kept after the server attachments in display order.
     */
    var filesPickerPaths: ArrayList<Uri> = ArrayList()

    /**
     * Position in imagePickerPaths (or in filesPickerPaths) where the next picked image (or PDF)
     * goes; set by a widget click just before the picker starts.
     */
    var pickedKey: Int? = null
    var filePickedKey: Int? = null

    /**
     * When false, the builders show only fields that hold a value, make them read-only, and leave
     * out the empty pick slots, the sold switch and the send button.
     */
    var editMode: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Falls back to a new Bundle so the field is never null after this point and edits are
        // recorded even on a first start.
        this.savedInstanceState = savedInstanceState ?: Bundle()
        item = arguments?.getSerializable(BUNDLE_EDITOR_ITEM) as? EditorItem
        // An explicit type argument wins; otherwise the type comes from the item being edited.
        itemType = (arguments?.getSerializable(BUNDLE_EDITOR_ITEM_TYPE) as? ItemType)
            ?: item?.type
        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)
        sectionCategories =
            (arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES)) as? HashMap<String, String>

        // Local pick lists and removal sets are restored from saved state, with empty collections
        // when there is no state or the key is missing.
        imagePickerPaths = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String?> ?: ArrayList()
        filesPickerPaths = savedInstanceState?.getSerializable(KEY_FILES_PATHS) as? ArrayList<Uri> ?: ArrayList()
        removedImageUrls = savedInstanceState?.getSerializable(KEY_REMOVED_IMAGE_URLS) as? HashSet<String?> ?: HashSet()
        removedPdfUrls = savedInstanceState?.getSerializable(KEY_REMOVED_PDF_URLS) as? HashSet<String?> ?: HashSet()
        // Bundle.getInt returns 0 for a missing key, so after a restore without a saved pick these
        // become 0, while a fresh start leaves them null.
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = savedInstanceState?.getInt(KEY_PICKED_FILE)
        // containsKey is needed because getDouble returns 0.0 for a missing key, which is a valid
        // coordinate; only a value that was actually saved overrides the item's coordinates.
        lat = if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT) ) {
            savedInstanceState.getDouble(KEY_LAT)
        } else item?.latitude?.toDouble()
        lon = if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LON) ) {
            savedInstanceState.getDouble(KEY_LON)
        } else item?.longitude?.toDouble()
        // A saved address wins over the item's place text.
        address = (savedInstanceState?.getString(KEY_ADDRESS) ?: item?.place)

        pickerHelper = EternalPickerHelper(this, object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                // the picked image replaces the one at the picked position, or is appended
                images?.firstOrNull()?.originalPath?.let { imagePath ->
                    val index = pickedKey ?: 0
                    // Worked example: with paths [a, b] and pickedKey 1, b is removed and the new
                    // path goes to position 1, giving [a, new]; with pickedKey 2 nothing is
                    // removed and add(2, …) appends.
                    if (imagePickerPaths.size > index) {
                        imagePickerPaths.removeAt(index)
                    }
                    imagePickerPaths.add(index, imagePath)
                }
                // Rebuilds the form so the new image and a fresh empty slot appear; it runs even
                // when no image came back.
                showData()
            }

            override fun onError(message: String?) {
                Timber.e(message)
            }
        })

        // All fields that showData reads are populated before the base onCreate runs.
        super.onCreate(savedInstanceState)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // The section title comes from the item type.
        setSectionTitle(this.itemType?.getTitle() ?: "")
        super.prepareNavigation(activity)
    }

    /**
     * Sends the sold or available status for the current item together with the OneSignal id,
     * using -1 as the id when there is no item. The response is observed only once.
     */
    fun changeState(sold: Boolean){
        CityguideClient.getEditorInstance().changeSellStatus(
            item?.id ?: -1,
            OneSignalUtils.getId(),
            if (sold) SellStatus.SOLD.value else SellStatus.AVAILABLE.value).observeOnce(Observer { response ->
            // Only a success response is treated as a changed status.
            when (response) {
                is ApiSuccessResponse -> {
                    // A successful change closes the screen through the activity's back handling,
                    // so the form is not left showing the old state.
                    appContext.toast("Stav byl úspěšně změněn")
                    activity?.onBackPressed()
                }
                is ApiErrorResponse -> appContext.toast(response.errorMessage)
                else -> appContext.toast("Neznámá chyba")
            }
        })
    }

    /**
     * Returns true when the child back stack is empty; otherwise it pops the top child fragment
     * (the location picker added by showLocationPicker) and returns false.
     */
    override fun onBackPressed(): Boolean {
        return if (childFragmentManager.backStackEntryCount < 1) {
            true
        } else {
            childFragmentManager.popBackStack()
            false
        }
    }

    fun sendData(){

        // Every value is looked up in the current widget model by idString; a widget that was left
        // out, for example a hidden read-only field, gives null.
        val name = (w.adapter?.model?.firstOrNull{ it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val desc = (w.adapter?.model?.firstOrNull{ it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        // The category is whatever the picker has selected, cast to String, and is null when
        // nothing is selected.
        val cat = (w.adapter?.model?.firstOrNull{ it.idString == KEY_CATEGORY } as? TextPickerWidget<*, *>)?.selectedItem as? String
        val email = (w.adapter?.model?.firstOrNull{ it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue
        val phone = (w.adapter?.model?.firstOrNull{ it.idString == KEY_PHONE } as? EditTextWidget)?.textValue
        val endDate = (w.adapter?.model?.firstOrNull{ it.idString == KEY_WHEN } as? EditTextWidget)?.textValue
        val qrBankAccount = (w.adapter?.model?.firstOrNull{ it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue
        val qrAmount = (w.adapter?.model?.firstOrNull{ it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue
        // Payment data is sent only when both account and amount are non-blank; the amount text is
        // parsed to Float, so "250" becomes 250.0.
        val paymentInfo = if (!qrBankAccount.isNullOrBlank() && !qrAmount.isNullOrBlank()) {
            PaymentInfo(qrBankAccount, qrAmount.toFloat())
        } else null

        val dmsPhone = (w.adapter?.model?.firstOrNull{ it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue
        val dmsMessage = (w.adapter?.model?.firstOrNull{ it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue
        // SMS data follows the same rule: both phone and message must be non-blank, otherwise null
        // is sent.
        val smsInfo = if (!dmsPhone.isNullOrBlank() && !dmsMessage.isNullOrBlank()) {
            SMSInfo(dmsPhone, dmsMessage)
        } else null

        val photosBase64 = arrayListOf<AttachmentBase64>()
        // Walks every image picker widget by key prefix, in display order. Removed server photos
        // have no widget, so they are not sent.
        w.adapter?.model
            ?.filter{ it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }
            ?.forEach {
                // A local path is sent as full Base64 content with a null id and url. A widget
                // without a path is matched by URL against item.photos and sent as a reference
                // holding id, name and url but no content.
                val imagePath = (it as? ImagePickWidget2)?.getImagePath()
                if (imagePath != null) {
                    val imageBase64 = convertToBase64(File(imagePath))
                    photosBase64.add(AttachmentBase64(
                        null,
                        File(imagePath).name,
                        imageBase64,
                        null
                    ))
                } else {
                    val url = (it as? ImagePickWidget2)?.getImageUrl()
                    item?.photos?.let{
                        it.firstOrNull { it.url == url }?.let {
                            photosBase64.add(AttachmentBase64(
                                it.id,
                                it.name,
                                null,
                                url
                            ))
                        }
                    }
                }
            }

        // Attachments follow the same split: local PDFs are encoded, and existing server
        // attachments are referenced by id and URL.
        val filesBase64 = arrayListOf<AttachmentBase64>()
        w.adapter?.model?.filter{ it.idString.startsWith(KEY_FILES_PATHS) }
            ?.forEach {
                (it as? FileWidget)?.let {
                    // The "http" prefix is what separates server attachments from locally picked
                    // URIs, the same test getFileWidget uses.
                    if (!it.uri.toString().startsWith("http")) {
                        it.file?.let { file1 ->
                            val imageBase64 = convertToBase64(file1)
                            // The file name sent is the widget's text, or a default name when it
                            // has none.
                            val fileName = it.textValue ?: "unknown.pdf"
                            filesBase64.add(
                                AttachmentBase64(
                                    null,
                                    fileName,
                                    imageBase64,
                                    null
                                )
                            )
                        }
                    }
                    else {
                        // A server attachment is kept only while its URL is not in removedPdfUrls
                        // and a matching entry exists in item.attachments, whose id then goes with
                        // it.
                        if (!removedPdfUrls.contains(it.uri?.toString())) {
                            item?.let {item1 ->
                                item1.attachments?.let {attachments ->
                                    attachments.firstOrNull{ it1 ->
                                        it1.url == it.uri?.toString()

                                    }?.let {attachment ->
                                        filesBase64.add(
                                            AttachmentBase64(
                                                attachment.id,
                                                it.textValue ?: "unknown.pdf",
                                                null,
                                                it.uri?.toString()
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

        // Requires itemType to have been resolved in onCreate. A missing name becomes an empty
        // title, and the Double coordinates are narrowed to Float.
        val itemToSend = EditorItem(
            type = itemType!!,
            title = name ?: "",
            description = desc,
            latitude = lat?.toFloat(),
            longitude = lon?.toFloat(),
            place = address,
            category = cat,
            email = email,
            phone = phone,
            photos = photosBase64,
            attachments = filesBase64,
            paymentInfo = paymentInfo,
            smsInfo = smsInfo,
            endDate = endDate
        )

        // The request body is tied to the OneSignal id, the same id that changeState and
        // updateItem pass.
        val body = itemToSend.toEditorItemRequestContainer(OneSignalUtils.getId())

        // The loading indicator is hidden again in each observer below, whatever the response.
        w.showLoading()

        // A success response can still carry an error code; only a null errorCode counts as
        // success and closes the screen, otherwise the code and message are shown.
        fun handleSuccessResponse(responseBody: EditorSingleItemResponse, action: String) {
            if (responseBody?.errorCode == null) {
                toast("Úspěšně $action")
                activity?.onBackPressed()
            } else {
                val errorCode = responseBody?.errorCode
                val errorMsg = responseBody?.message
                toast("ERROR: $errorCode ($errorMsg)")
            }
        }

        // A missing id means the item has never been stored, so it is created under the section
        // slug; otherwise the existing id is updated.
        if (item?.id == null) {
            CityguideClient.getEditorInstance().createItem(
                sectionSlug ?: "",
                body
            ).observe(this, Observer { response ->
                when (response) {
                    is ApiSuccessResponse -> {
                        handleSuccessResponse(response.body, "vytvořeno")
                    }
                    is ApiErrorResponse -> {
                        toast(response.errorMessage)
                    }
                    else -> toast("Neznámá chyba")
                }
                // Runs after every response type, so the indicator never stays on once a response
                // arrives.
                w.hideLoading()
            })
        } else {
            CityguideClient.getEditorInstance().updateItem(
                item?.id!!, OneSignalUtils.getId(), body
            ).observe(this, Observer { response ->
                when (response) {
                    is ApiSuccessResponse -> {
                        handleSuccessResponse(response.body, "upraveno")
                    }
                    is ApiErrorResponse -> {
                        toast(response.errorMessage)
                    }
                    else -> toast("Neznámá chyba")
                }
                w.hideLoading()
            })
        }
    }

    /**
     * Reads the whole file into memory. NO_WRAP keeps the Base64 output on one line with no line
     * breaks.
     */
    fun convertToBase64(attachment: File): String {
        return Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP)
    }

    /**
     * Always builds a fresh model from the current fields and the bundle, so any change in the
     * lists or state shows after this call. updateSendButton runs afterwards because it reads the
     * new model.
     */
    override fun showData() {

        val model = MyDynamicWidgetListModel()
        model.addAll(getWidgetsByType())
        w.adapter?.updateData(model)
        updateSendButton()
    }

    /**
     * Chooses the widget set by item type; any other type, or a null type, gives an empty form.
     */
    fun getWidgetsByType(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>
    {
        return when (itemType) {
            ItemType.POPTAVKA, ItemType.NABIDKA, ItemType.DOBROVOLNICTVI -> {
                getInquryOfferWidgets()
            }
            ItemType.SBIRKA -> {
                getCollectionsEventWidgets()
            }
            else -> emptyList()
        }
    }

    /**
     * Order for these types: sold switch, name, description, email, phone, category, separator,
     * location, images, files, send button.
     */
    fun getInquryOfferWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>
    {
        val l: ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = arrayListOf()

        // sold
        if (editMode && item != null) {
            // Only an existing item in edit mode gets the switch, because changeState needs the
            // item's id.
            l.add(getSoldWidget(KEY_SOLD))
            l.add(getSeparatorWidget())
        }

        //input name
        if (!editMode) {
            // The pattern repeated below: in read-only mode a field appears only when the item has
            // a value, and in edit mode it always appears.
            if (!item?.title.isNullOrBlank()) {
                l.add(getEditTextWidget(KEY_NAME, "Název", item?.title, required = true))
            }
        } else {
            l.add(getEditTextWidget(KEY_NAME, "Název", item?.title, required = true))
        }

        //input description
        if (!editMode) {
            if (!item?.description.isNullOrBlank()) {
                l.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description))
            }
        } else {
            l.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description))
        }

        //input contact
        if (!editMode) {
            if (!item?.email.isNullOrBlank()) {
                l.add(getEmailWidget(KEY_EMAIL, item?.email))
            }
        } else {
            l.add(getEmailWidget(KEY_EMAIL, item?.email))
        }

        //input contact phone
        if (!editMode) {
            if (!item?.phone.isNullOrBlank()) {
                l.add(getPhoneWidget(KEY_PHONE, item?.phone))
            }
        } else {
            l.add(getPhoneWidget(KEY_PHONE, item?.phone))
        }

        if (!editMode) {
            if (!item?.category.isNullOrBlank()) {
                // The categories are copied into a TreeMap, so the picker lists them sorted by
                // key.
                sectionCategories?.let {
                    val categories = it.toMutableMap()
                    val catTree = TreeMap<String, String>(categories)
                    l.add(getCategoryWidget(KEY_CATEGORY, "Kategorie", catTree, item?.category))
                }
            }
        } else {
            sectionCategories?.let {
                val categories = it.toMutableMap()
                val catTree = TreeMap<String, String>(categories)
                l.add(getCategoryWidget(KEY_CATEGORY, "Kategorie", catTree, item?.category))
            }
        }

        // separator
        if (editMode) {
            l.add(getSeparatorWidget())
        }

        if (!editMode) {
            // In read-only mode the location appears only when both coordinates exist.
            if (item?.latitude != null && item?.longitude != null) {
                l.add(getWhereWidget(KEY_WHERE))
            }
        } else {
            l.add(getWhereWidget(KEY_WHERE))
        }

        // Images come before attachments, and both lists end with an empty slot in edit mode.
        l.addAll(getPickerWidgets())

        l.addAll(getFileWigets())

        //send button
        if (editMode) {
            // The button calls sendData; updateSendButton later finds it by type and enables it
            // only when the required fields are filled.
            l.add(getSendButton(::sendData))
        }

        return l
    }

    /**
     * Collection items get no sold switch, no category and no separator, but add the DMS and QR
     * payment blocks after the attachments.
     */
    fun getCollectionsEventWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>
    {
        val l: ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = arrayListOf()

        //input name
        if (!editMode) {
            if (!item?.title.isNullOrBlank()) {
                l.add(getEditTextWidget(KEY_NAME, "Název", item?.title, required = true))
            }
        } else {
            l.add(getEditTextWidget(KEY_NAME, "Název", item?.title, required = true))
        }

        //input description
        if (!editMode) {
            if (!item?.description.isNullOrBlank()) {
                l.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description))
            }
        } else {
            l.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description))
        }

        //input contact
        if (!editMode) {
            if (!item?.email.isNullOrBlank()) {
                l.add(getEmailWidget(KEY_EMAIL, item?.email))
            }
        } else {
            l.add(getEmailWidget(KEY_EMAIL, item?.email))
        }

        //input contact phone
        if (!editMode) {
            if (!item?.phone.isNullOrBlank()) {
                l.add(getPhoneWidget(KEY_PHONE, item?.phone))
            }
        } else {
            l.add(getPhoneWidget(KEY_PHONE, item?.phone))
        }

        if (!editMode) {
            if (item?.latitude != null && item?.longitude != null) {
                l.add(getWhereWidget(KEY_WHERE))
            }
        } else {
            l.add(getWhereWidget(KEY_WHERE))
        }

        l.addAll(getPickerWidgets())
        l.addAll(getFileWigets())

        // dms info
        if (!editMode) {
            // In read-only mode the DMS block appears only when the item has SMS info, and the QR
            // block below likewise needs payment info.
            if (item?.smsInfo != null) {
                l.addAll(getDmsWidgets(item?.smsInfo))
            }
        } else {
            l.addAll(getDmsWidgets(item?.smsInfo))
        }

        //qr code info
        if (!editMode) {
            if (item?.paymentInfo != null) {
                l.addAll(getQrCodeWidgets(item?.paymentInfo))
            }
        } else {
            l.addAll(getQrCodeWidgets(item?.paymentInfo))
        }

        if (editMode) {
            l.add(getSendButton(::sendData))
        }

        return l
    }

    fun getSoldWidget(key: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        // The item's status is compared by value with SOLD.
        val checked = item?.sellStatus?.value == SellStatus.SOLD.value
        val soldWidget = SwitchWidget(key).also{
            // The switch title depends on the item type, with a fixed fallback when EditorItem has
            // none for it.
            it.setTitle(EditorItem.getSoldForType(item?.type) ?: "Ukončeno")
            it.setPaddingLeftPx(getDp(28).toInt())
            // A state stored in the bundle wins over the item's status. The change callback writes
            // that key, so a toggle survives the next showData.
            val isChecked = if (savedInstanceState != null && savedInstanceState!!.containsKey(key) ) {
                savedInstanceState?.getBoolean(key) ?: false
            } else checked
            it.setChecked(isChecked)
            it.setBackgroundColor(getSectionColor())
            // Toggling sends the status at once through changeState; it does not wait for the send
            // button.
            it.setOnCheckedChange {checked ->
                this.savedInstanceState?.putBoolean(key, checked)
                changeState(checked)
            }
        }
        return soldWidget
    }

    /**
     * The location field shows the resolved address text, and in edit mode a click opens the
     * location picker.
     */
    open fun getWhereWidget(key: String, showLocation: Boolean = false, backroundColorRes: Int = R.color.transparent): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        val whereWidget = EditTextWidget(key).also{
            it.setHint(appContext.getString(R.string.where_kutils))
            // The address is later replaced in place by AddressResultReceiver.showResult.
            it.setTextValue(address)
            it.setPaddingBottomPx(getDp(0).toInt())
            it.setEditable(editMode)
            it.setClickable(true)
            it.setOnClickListener(if (editMode) View.OnClickListener {
                showLocationPicker()
            } else null)
            it.setBgColorRes(backroundColorRes)
        }
        return whereWidget
    }

    /**
     * Generic text input. Its value comes from the bundle first and the item second, and it is the
     * only builder that marks a field as required.
     */
    fun getEditTextWidget(key: String, hint: String, textFromItem: String?, required: Boolean = false): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        val editTextWidget = EditTextWidget(key).also{
            it.setHint(hint)
            it.setEditable(editMode)
            it.setTextValue(savedInstanceState?.getString(key) ?: textFromItem)
            it.setPaddingBottomPx(getDp(0).toInt())
            it.setTextChangedDelegate(object : IEditTextDelegate {
                // Each change is stored in the bundle and the send button is re-evaluated, because
                // required fields gate it.
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    savedInstanceState?.putString(key, textNew)
                    updateSendButton()
                }
            })
            // updateSendButton reads this required flag.
            it.setRequired(required)
            it.setValidator(it.getValidator())
            it.setInputTypeEditText(InputType.TYPE_CLASS_TEXT)
            it.setImeOptionsEditText(EditorInfo.IME_ACTION_NEXT)
        }
        return editTextWidget
    }

    fun getSeparatorWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        val separatorWidget = SpaceWidget().also{
            it.setHeightPx(getDp(1.5).toInt())
            it.setMarginLeftPx(getDp(16).toInt())
            it.setMarginRightPx(getDp(16).toInt())
            it.setColor(R.color.grayDelimiter)
        }
        return separatorWidget
    }

    /**
     * In edit mode this is a selectable picker; in read-only mode it is a plain text field.
     */
    open fun getCategoryWidget(key: String, title: String, categories: TreeMap<String, String>, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{

        return if (editMode) {
            val categoryWidget = TextPickerWidget<String, String>(key).also {
                it.setTitle(title)
                it.setTexts(categories)
                // A restored selection is applied first.
                it.setSelectedItem(savedInstanceState?.getString(key))
                it.setPaddingLeftPx(getDp(24).toInt())
                it.setPaddingRightPx(getDp(24).toInt())
                it.setPaddingBottomPx(getDp(0).toInt())
                // Each selection is stored under the key, so a rebuild keeps it.
                it.setOnSelected { item ->
                    savedInstanceState?.putString(key, item)
                }
                // When nothing was restored, the item's category is looked up among the map's
                // values. With values {Food, Shop}, "Shop" is selected; with "Other" nothing
                // matches and the initial string is passed instead.
                if (textFromItem != null && it.getSelectedItem() == null) {
                    var selected = ""
                    categories.values.forEach {value ->
                        if (textFromItem == value)
                            selected = value
                    }
                    it.setSelectedItem(selected)
                }
            }
            categoryWidget
        } else {
            // This read-only widget is built without a key, so lookups by KEY_CATEGORY in sendData
            // and onSaveInstanceState don't find it.
            EditTextWidget().apply {
                this.setHint(title)
                this.setEditable(editMode)
                this.setTextValue(savedInstanceState?.getString(key) ?: textFromItem)
            }
        }
    }

    /**
     * Email input. It is not required, so its changes are stored without re-evaluating the send
     * button.
     */
    fun getEmailWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        val emailWidget = EditTextWidget(key).also{
            it.setHint(appContext.getString(R.string.email_sender_kutils))
            it.setEditable(editMode)
            it.setTextValue(savedInstanceState?.getString(key) ?: textFromItem)
            it.setPaddingBottomPx(getDp(0).toInt())
            it.setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    savedInstanceState?.putString(key, textNew)
                }
            })
            // Valid only when the whole text matches Patterns.EMAIL_ADDRESS; null counts as empty
            // text.
            it.setValidator { text -> Patterns.EMAIL_ADDRESS.matcher(text.orEmpty()).matches() }
            it.setInputTypeEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            it.setImeOptionsEditText(EditorInfo.IME_ACTION_NEXT)
        }
        return emailWidget
    }

    /**
     * QR block: a title, the account and the amount. The amount goes through Float.toString, so
     * 150 shows as "150.0".
     */
    fun getQrCodeWidgets(info: PaymentInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = listOf(
        getTitleWidget("QR Platba"),
        getBankCodeWidget(KEY_QR_BANK, info?.account),
        getCostWidget(KEY_QR_COST, info?.amount?.toString() ?: ""))

    /**
     * Account input. Its saved value wins over the payment info passed in, and sendData reads it
     * back under KEY_QR_BANK.
     */
    fun getBankCodeWidget(key: String, account: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> =
        EditTextWidget(key).apply {
            setHint("Číslo účtu/kód banky")
            setTextValue(savedInstanceState?.getString(key) ?: account)
            setEditable(editMode)
            setPaddingBottomPx(getDp(0).toInt())
            setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    // the value is read from the widget when saving
                    savedInstanceState?.putString(key, text)
                }
            })
            // The keyboard action button does nothing for this field.
            setImeOptionsEditText(EditorInfo.IME_ACTION_NONE)
        }

    /**
     * The DMS block reuses the phone and generic text builders with the DMS keys, and sendData
     * reads the values back under those keys.
     */
    fun getDmsWidgets(info: SMSInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> =
        listOf(
            getTitleWidget("DMS"),
            getPhoneWidget(KEY_DMS_PHONE, info?.phone).apply {
                setPaddingTopPx(getDp(4).toInt())
                setPaddingBottomPx(getDp(0).toInt())
            },
            getEditTextWidget(KEY_DMS_MESSAGE, "Text zprávy", info?.text))

    /**
     * Bold heading without a key, so lookups by idString never match it.
     */
    fun getTitleWidget(title: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> =
        TextWidget().apply {
            setText(title)
            setTypeface(Typeface.BOLD)
            setPaddingBottomPx(0)
        }

    /**
     * Amount input that takes digits only.
     */
    fun getCostWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> =
        EditTextWidget(key).apply {
            setHint("Částka v Kč")
            setTextValue(savedInstanceState?.getString(key) ?: textFromItem)
            setEditable(editMode)
            setPaddingBottomPx(getDp(0).toInt())
            setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    // the value is read from the widget when saving
                    savedInstanceState?.putString(key, text)
                }
            })
            setInputTypeEditText(InputType.TYPE_CLASS_NUMBER)
            setImeOptionsEditText(EditorInfo.IME_ACTION_NONE)
        }


    /**
     * Phone input validated with Patterns.PHONE; null counts as empty text.
     */
    fun getPhoneWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> =
        EditTextWidget(key).apply {
            setHint("Telefonní číslo")
            setTextValue(savedInstanceState?.getString(key) ?: textFromItem)
            setEditable(editMode)
            setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    savedInstanceState?.putString(key, text)
                }
            })
            setValidator { text -> Patterns.PHONE.matcher(text.orEmpty()).matches() }
            setInputTypeEditText(InputType.TYPE_CLASS_PHONE)
            setImeOptionsEditText(EditorInfo.IME_ACTION_NONE)
        }

    /**
     * Date field whose text comes only from the bundle, not from the item. In edit mode a click
     * opens a date picker.
     */
    open fun getWhenWidget(key: String, hint: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        // The calendar is captured by the listener and updated on each pick, so the dialog reopens
        // at the last chosen day for as long as this widget instance lives.
        var cal = Calendar.getInstance()
        val whenWidget = EditTextWidget(key).also{
            it.setHint(hint)
            it.setTextValue(savedInstanceState?.getString(key))
            it.setPaddingBottomPx(getDp(0).toInt())
            it.setEditable(editMode)
            it.setClickable(editMode)
            it.setOnClickListener(View.OnClickListener {
                DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                    cal.set(year, month, dayOfMonth)
                    // The picker's month is zero-based, so 1 is added. Day 5 of month index 2
                    // gives "5.3." followed by the year, with no zero padding.
                    val date = "$dayOfMonth.${month + 1}.$year"
                    savedInstanceState?.putString(key, date)
                    (w.adapter?.model?.firstOrNull { widget -> widget.idString == key } as? EditTextWidget)?.let { widget ->
                        widget.setTextValue(date)
                        w.adapter?.updateWidget(widget)
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
                    setTitle(hint)
                }.show()
            })
        }
        return whenWidget
    }

    /**
     * Builds one widget per shown server attachment, then one per local PDF, with keys numbered by
     * a running display index.
     */
    fun getFileWigets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets: ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = arrayListOf()
        var index = 0
        item?.attachments?.forEach{
            val uri = Uri.parse(it.url)
            // Removed attachments are skipped without raising the index, so display indices stay
            // contiguous.
            if (!removedPdfUrls.contains(it.url)) {
                widgets.add(getFileWidget("${KEY_FILES_PATHS}_$index", index, uri, name = it.name ?: "priloha.pdf"))
                index++
            }
        }
        filesPickerPaths.forEach { uri ->
            widgets.add(getFileWidget("${KEY_FILES_PATHS}_$index", index, uri))
            index++
        }
        if (editMode) {
            // The trailing empty slot gets filesPickerPaths.size as its index. That is a position
            // in the local list, not a display index, so a pick into it appends.
            widgets.add(getFileWidget("${KEY_FILES_PATHS}_${filesPickerPaths.size}", filesPickerPaths.size))
        }
        return widgets
    }

    /**
     * Builds one attachment row; uri is null for the empty slot, and name is set only for server
     * attachments.
     */
    fun getFileWidget(key: String, index: Int, uri: Uri? = null, name: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = FileWidget(key).also{ w ->
            w.setUri(uri)
            w.setName(name)
            w.setPaddingBottomPx(getDp(0).toInt())
            w.setHint("Přidejte přílohu")
            // Only a filled row in edit mode can be closed.
            w.setOnCloseClickListener(if (uri != null && editMode) View.OnClickListener {

                if (!uri.toString().startsWith("http")) {
                    // Converts a display index to a position in the local list. With 3
                    // attachments, 1 removed and display index 3: 3 − 3 + 1 = 1, the second local
                    // file.
                    filesPickerPaths.removeAt(index - (item?.attachments?.size ?: 0) + removedPdfUrls.size)
                } else {
                    // A server file is only marked as removed; it is dropped on the server when
                    // sendData omits it.
                    removedPdfUrls.add(uri.toString())
                }

                showData()
            } else null)
            w.setOnClickListener(if (editMode) View.OnClickListener {
                // The empty slot and server rows target the append position; a local row targets
                // its own position, so onActivityResult replaces it.
                filePickedKey = when {
                    uri == null -> index
                    uri.toString().startsWith("http") -> filesPickerPaths.size
                    else -> index - (item?.attachments?.size ?: 0) + removedPdfUrls.size
                }
                // The chooser's result returns to onActivityResult with RC_FILE.
                val intent = IntentUtils.selectPdf()
                startActivityForResult(intent, RC_FILE)
            } else null)
        }
        return widget
    }

    /**
     * Mirrors getFileWigets for images: shown server photos first, then local paths, then an empty
     * slot indexed at imagePickerPaths.size.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets: ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = arrayListOf()
        var index = 0
        item?.photos?.forEach{ photo ->
            if (!removedImageUrls.contains(photo.url)) {
                widgets.add(getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_$index", index, url = photo.url))
                index++
            }
        }
        imagePickerPaths.forEach { path ->
            widgets.add(getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_$index", index, path))
            index++
        }
        if (editMode) {
            widgets.add(getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${imagePickerPaths.size}", imagePickerPaths.size))
        }
        return widgets
    }

    /**
     * Full-width rounded button that runs the given function when clicked.
     */
    fun getSendButton(send: () -> Unit): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val button = RoundedButtonWidget().also{
            it.setFillColor(appContext?.getETColor(R.color.colorPrimary))
            it.setTextColorRes(R.color.white)
            it.setHeightPx(getDp(50).toInt())
            it.setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
            it.setRoundRadiusPx(getDp(30.0f))
            it.setPaddingBottomPx(getDp(24).toInt())
            it.setOnClickListener(View.OnClickListener { send() })
            it.setText(appContext.getString(R.string.send_kutils))
        }
        return button
    }

    fun getPickerWidget(key: String, index: Int, path: String? = null, url: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        val widget = ImagePickWidget2(key = key).also{
            // The delete control appears only for a filled slot in edit mode.
            it.setShowDelete(editMode && (path != null || url != null))
            it.setBtnOnClick(if (editMode) View.OnClickListener {
                // Same target rule as for files. With 2 server photos, none removed and display
                // index 3: 3 − 2 + 0 = 1, the second local path.
                pickedKey = when {
                    path != null -> index - (item?.photos?.size ?: 0) + removedImageUrls.size
                    url != null -> imagePickerPaths.size
                    else -> index
                }
                addPhotoSelector()
            } else null)
            it.setPaddingBottomPx(getDp(0).toInt())
            it.setDelegate(object : IImagePicker2Delegate {
                override fun photoChanged(imagePath: String?, thumbnailPath: String?) {
                    // A server photo is recorded as removed. A local path is removed at its list
                    // position, computed with the current removed count because path widgets carry
                    // no URL.
                    url?.let{ removedUrl ->
                        removedImageUrls.add(removedUrl)
                    }
                    path?.let {
                        imagePickerPaths.removeAt(index - (item?.photos?.size ?: 0) + removedImageUrls.size)
                    }
                    // The rebuild drops the removed image and renumbers the keys.
                    showData()
                }
            })
            // Only one of the two is non-null for a filled slot; both are null for the empty slot.
            it.setImagePath(path)
            it.setImageUrl(url)
        }
        return widget
    }

    /**
     * Choice 0 opens the gallery and any other choice opens the camera; nothing happens when the
     * fragment is detached.
     */
    private fun addPhotoSelector() {
        activity?.let{
            it.selector(appContext.getString(R.string.select_photo_kutils),
                listOf(appContext.getString(R.string.gallery_kutils),
                    appContext.getString(R.string.camera_kutils))) { _, i ->
                if (i == 0) pickImageGallery()
                else pickImageCamera()
            }
        }
    }

    /**
     * Starts reverse geocoding. The receiver travels in the intent so the service can post its
     * result back to AddressResultReceiver.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        if (activity == null) return
        val intent = Intent(requireActivity(), FetchAddressIntentService::class.java)
        intent.putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver)
        val location = Location("")
        location.latitude = lat
        location.longitude = lng
        intent.putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", location)
        activity?.startService(intent)
    }

    /**
     * The picker is added to the child back stack, so onBackPressed pops it; it starts at the
     * current coordinates.
     */
    fun showLocationPicker() {
        childFragmentManager.beginTransaction()
            .add(R.id.containerCoordinatorLayout, LocationPickerFragment.newInstance(lat, lon))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Re-runs this method after the permission with code RC_READEXTERNAL is granted.
     */
    @AfterPermissionGranted(RC_READEXTERNAL)
    private fun pickImageGallery() {
        // Detached fragments return early, so requireActivity below cannot throw.
        if (activity == null) return
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            // The helper is set up for the gallery before each pick; the result reaches
            // onImagesChosen through onActivityResult.
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            // The grant or denial comes back through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_kutils), RC_READEXTERNAL, *perms)
        }
    }

    /**
     * Re-runs this method after the permission with code RC_CAMERA_WRITEEXTERNAL is granted.
     */
    @AfterPermissionGranted(RC_CAMERA_WRITEEXTERNAL)
    private fun pickImageCamera() {
        if (activity == null) return
        // The camera needs both camera and storage-write permission before it opens.
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_camera_kutils), RC_CAMERA_WRITEEXTERNAL, *perms)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // PDF results are handled here; image results go to pickerHelper.
        if (requestCode == RC_FILE) {
            // A cancelled pick has no data, and a missing target position means no slot was
            // clicked; both cases are ignored.
            data?.data?.let {uri ->
                filePickedKey?.let{ index ->
                    if (filesPickerPaths.size > index) {
                        filesPickerPaths.removeAt(index)
                    }
                    filesPickerPaths.add(index, uri)
                    showData()
                }
            }
        } else pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the helper state written by pickerHelper.saveInstanceState in
        // onSaveInstanceState.
        pickerHelper.loadInstanceState(savedInstanceState)
    }

    /**
     * Left empty because a grant re-runs the annotated pick method through EasyPermissions.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial leads to the settings dialog; an ordinary denial is ignored.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwards the result so EasyPermissions can call the callbacks above and re-run the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Writes each widget's value under the same key its builder reads, so onCreate can restore it
     * through the savedInstanceState field.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The picker helper's state is written first and read back in onActivityCreated.
        pickerHelper.saveInstanceState(outState)
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_NAME, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DESCRIPTION, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_CATEGORY } as? TextPickerWidget<*, *>)?.selectedItem?.let {
            // The selection is stored only when it is a String.
            outState.putString(KEY_CATEGORY, it as? String)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_WHEN, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_PHONE, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_MESSAGE, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_COST, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_BANK, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PHONE, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_EMAIL, it)
        }
        (w.adapter?.model?.firstOrNull{ it.idString == KEY_SOLD } as? SwitchWidget)?.let {
            // The switch state is stored under KEY_SOLD, which getSoldWidget checks with
            // containsKey.
            outState.putBoolean(KEY_SOLD, it.isChecked)
        }
        // Coordinates are stored only when set, so the containsKey checks in onCreate can tell a
        // saved value from a missing one.
        lat?.let{
            outState.putDouble(KEY_LAT, it)
        }
        lon?.let{
            outState.putDouble(KEY_LON, it)
        }
        address?.let{
            outState.putString(KEY_ADDRESS, it)
        }
        // The local lists and removal sets are stored whole, so display order and index arithmetic
        // survive recreation.
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putSerializable(KEY_FILES_PATHS, filesPickerPaths)
        outState.putSerializable(KEY_REMOVED_IMAGE_URLS, removedImageUrls)
        outState.putSerializable(KEY_REMOVED_PDF_URLS, removedPdfUrls)
        // Pick targets are stored only when set.
        pickedKey?.let{
            outState.putInt(KEY_PICKED_IMAGE, it)
        }
        filePickedKey?.let{
            outState.putInt(KEY_PICKED_FILE, it)
        }
        outState.putBoolean(KEY_EDIT_MODE, editMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Enables the send button only when every required text widget is non-empty; with the shown
     * builders that means the name field. It returns early when there is no model.
     */
    fun updateSendButton() {
        val list = w.adapter?.model?.filterIsInstance<EditTextWidget>()?.filter{it.required} ?: return
        var isAllOk = true
        list.forEach {
            if (it.textValue.isNullOrEmpty()) {
                isAllOk = false
            }
        }
        val button: RoundedButtonWidget? =
            w.adapter?.model?.filterIsInstance<RoundedButtonWidget>()?.firstOrNull()
        button?.setEnable(isAllOk)
        button?.let {
            // Posting defers the adapter update to a later message on the view's queue instead of
            // running it inside the text-change callback.
            w.recyclerView?.post {
                w.adapter?.updateWidget(it)
            }
        }
    }

    /**
     * Stores both coordinates even when null, but starts geocoding only when both are present.
     */
    override fun locationPicked(lat: Double?, lon: Double?) {
        this.lat = lat
        this.lon = lon
        lat.lets(lon) { latitude, longitude ->
            startIntentService(latitude, longitude)
        }
    }

    override fun back() {
        // The child picker has closed, so this fragment's title and navigation are set up again.
        activity?.let{ prepareNavigation(it) }
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

        /**
         * Receives data sent from FetchAddressIntentService and updates the address widget.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

            // 0 means the address was resolved; otherwise fall back to coordinates
            // and log the error sent from the intent service.

            if (resultCode == 0) {
                showResult(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            } else {
                showResult()
                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            }
        }

        /**
         * Stores the given address (or the coordinates when it is blank) and refreshes the where widget.
         */
        fun showResult(toDisplay: String? = null) {
            // A blank result falls back to the raw coordinates: lat 1.5 and lon 2.25 give "1.5 ,
            // 2.25".
            address = if (toDisplay.isNullOrBlank()) "$lat , $lon" else toDisplay
            (w.adapter?.model?.firstOrNull{ it.idString == KEY_WHERE } as? EditTextWidget)?.apply {
                // The where widget is updated in place, so other fields keep their state.
                setTextValue(address)
            }?.let {
                w.adapter?.updateWidget(it)
            }
        }
    }
}
