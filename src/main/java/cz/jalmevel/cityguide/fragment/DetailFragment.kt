/*
 * Shows the detail screen of one ItemFull as a vertical list of widgets built from the item's
 * attributes, texts, contacts and optional POI items. newInstance packs the item, its guid, a
 * section color and flags into the arguments. onActivityCreated then reads the color,
 * onViewCreated tints the progress bar and starts loading, and showData picks the data source and
 * calls logic. logic fills one MyDynamicWidgetListModel section by section in a fixed order and
 * hands it to the adapter in a single update. Every click listener it creates receives that model,
 * the item, the main image triple and the POI list. The options menu adds share and favourite
 * actions, and delete and edit actions when the current id matches the editor item's creator.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.spaceAfterChar
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Open so subclasses can override logic and showMap(title, item); the false flag is passed
 * straight to the base constructor.
 */
open class DetailFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Argument keys shared by newInstance, the menu code and showData; they must match on both the
     * writing and the reading side.
     */
    companion object {
        const val ITEM_GUID = "ITEM_GUID"
        const val ITEM_FULL = "ITEM_FULL"
        const val SHARABLE = "SHARABLE"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val FROM_MAP = "FROM_MAP"

        /**
         * Any mix of the arguments is accepted, but at least item or itemGuid should be given,
         * otherwise only an error is logged and showData will not find an item to show.
         */
        fun newInstance(
            item: ItemFull? = null,
            itemGuid: Long? = null,
            sectionColor: Int = etColor(R.color.defaultSectionColor),
            sharable: Boolean? = null,
            fromMap: Boolean = false
        ): DetailFragment =
            DetailFragment().apply {
                // Both inputs missing is only logged, not rejected, so the fragment is still
                // returned.
                if (item == null && itemGuid == null) {
                    Timber.e("Inicializujes Detail bez vstupnich dat")
                }
                Bundle().apply {
                    item?.let {
                        // The whole item travels as a Serializable, which lets showData render it
                        // without a lookup.
                        putSerializable(ITEM_FULL, item)
                        // The item's own guid is stored first; if itemGuid is also passed, the put
                        // below overwrites it, e.g. item.guid 5 with itemGuid 9 leaves ITEM_GUID =
                        // 9.
                        putLong(ITEM_GUID, item.guid)
                    }
                    itemGuid?.let {
                        putLong(ITEM_GUID, it)
                    }
                    // SHARABLE is written only when given, so a null leaves the key absent and
                    // onCreateOptionsMenu falls back to c.shareEnabled.
                    sharable?.let {
                        putBoolean(SHARABLE, sharable)
                    }
                    // FROM_MAP and SECTION_COLOR are always written, so readers get the passed
                    // value or the defaults of this method.
                    putBoolean(FROM_MAP, fromMap)
                    putInt(SECTION_COLOR, sectionColor)
                    arguments = this
                }
            }
    }

    /**
     * Shows the toolbar in the section color, then overrides the action bar title with the generic
     * detail string; handleBottomNavigation is called with false.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.title = appContext.getString(R.string.detail)
        activity.handleBottomNavigation(false)
    }

    /**
     * Menu items are created in this order: share, favourite, then delete and edit. An early
     * return in the favourite or editor block also skips the items after it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // getBoolean returns c.shareEnabled when the key is missing, and the elvis covers missing
        // arguments, so an explicit SHARABLE always wins.
        if (arguments?.getBoolean(SHARABLE, c.shareEnabled) ?: c.shareEnabled) {
            createMenuItem(
                appContext.getString(R.string.share),
                Icon("assets://share", appContext.getETColor(R.color.toolbarMenuItemTint)).getDrawable()
            ) {
                share()
            }
        }

        // The favourite action needs a guid. getLong yields 0 when ITEM_GUID is absent, so such an
        // item is checked against the favourites as guid 0.
        if (c.showFavorite) {
            arguments?.let { args ->
                val itemGuid = args.getLong(ITEM_GUID)
                // A missing drawable returns from the whole onCreateOptionsMenu, so the editor
                // items further down are not added either.
                val favoriteIconFalse = etDrawable(R.drawable.icon_srdce_00, etColor(R.color.toolbarMenuItemTint)) ?: return
                val favoriteIconTrue = etDrawable(R.drawable.icon_srdce_thoseg, etColor(R.color.toolbarMenuItemTint)) ?: return

                // The accessibility text depends on whether the guid is already a favourite: the
                // remove text if it is, the add text if not.
                favItem = createMenuItem(
                    appContext.getString(R.string.favourite),
                    favoriteIconFalse,
                    if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) {
                        getString(R.string.access_favourites_remove)
                    } else {
                        getString(R.string.access_favourites_add)
                    }
                ) {
                    // favouriteClick gets both drawables so the item icon can be switched when the
                    // state changes.
                    favouriteClick(
                        itemGuid,
                        favoriteIconFalse,
                        favoriteIconTrue
                    )
                }
                // The icon is chosen after creation from the same favourites lookup, so icon and
                // text start out consistent.
                val isFavorite = CityguidePrefs.getFavoriteItems().contains(itemGuid)
                favItem?.icon = if (isFavorite) {
                    favoriteIconTrue
                } else {
                    favoriteIconFalse
                }
            }
        }

        (arguments?.getSerializable(ITEM_FULL) as? ItemFull)?.let { itemFull ->
            itemFull.run {
                // Editor actions need both the original editor item and its parent section brief,
                // because editClick takes both.
                if (itemFull.originaEditorItem != null && itemFull.parentSectionBrief != null) {
                    val editorItem = itemFull.originaEditorItem!!
                    val parentSectionBrief = itemFull.parentSectionBrief!!
                    // Delete and edit appear only when the editor item's creator equals the id
                    // returned by OneSignalUtils.getId().
                    if (editorItem.creator == OneSignalUtils.getId()) {
                        createMenuItem(
                            "Smazat",
                            this@DetailFragment.etDrawable(R.drawable.ic_delete, this@DetailFragment.etColor(R.color.toolbarMenuItemTint)) ?: return
                        ) {
                            deleteClick(editorItem)
                        }
                        createMenuItem(
                            "Editovat",
                            this@DetailFragment.etDrawable(R.drawable.ic_edit_black, this@DetailFragment.etColor(R.color.toolbarMenuItemTint)) ?: return
                        ) {
                            editClick(editorItem, parentSectionBrief)
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the favourite menu item so its icon can be swapped after creation; it stays null when
     * c.showFavorite is false or before the menu is built.
     */
    var favItem: MenuItem? = null

    /**
     * Sharing needs the network. When online, it observes viewModel.itemEager with this fragment
     * as lifecycle owner and passes each emitted value to DetailUtils.handleShareItem. Each call
     * registers another observer.
     */
    fun share() {
        if (NetworkUtils.isOnline()) {
            viewModel.itemEager.observe(this, Observer {
                DetailUtils.handleShareItem(it, this.activity)
            })
        } else {
            Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the color before super.onActivityCreated runs. getInt yields 0 when the key is
     * missing, but newInstance always writes it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        arguments?.getInt(SECTION_COLOR)?.let {
            sectionColor = it
            if (c.computeStatusBarColorDetail) {
                // With c.computeStatusBarColorDetail set, a darker variant of the section color
                // (darken by 12) is stored in sectionColorDark.
                sectionColorDark = ColorsUtils.darken(it, 12)
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The spinner's indeterminate drawable is tinted with the section color via SRC_IN, so only
     * its shape keeps the color. w.hideLoading is called later at the end of logic.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pb: ProgressBar = view.findViewById(R.id.progressBar)
        pb.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        w.showLoading()
    }

    /**
     * Builds the full widget list for one item in a fixed top-to-bottom order and replaces the
     * adapter data with it. showData may call it again whenever the POI list emits, and each call
     * starts from a fresh model. poiItems is null when the item has no POIS attribute.
     */
    open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {
        // guid, image path or url, crop format of the first slider image
        var mainImage: Triple<Long, String, String?>? = null
        // Collects every widget of the screen; it is also passed into each listener so handlers
        // can act on the same list.
        val dynamicWidgetListModel = MyDynamicWidgetListModel()

        // photoItems keeps all SLIDER_IMAGE attributes. photos keeps only those with a non-blank
        // path or url and feeds the gallery.
        val photoItems = item.extractAttrs(AttributeType.SLIDER_IMAGE)
        val photos: ArrayList<PhotoPagerFragment.Photo> = arrayListOf()
        photoItems.forEach { attribute ->
            val pathAvail = !attribute.path?.value.isNullOrBlank()
            val urlAvail = !attribute.url.isNullOrBlank()
            if (urlAvail || pathAvail) {
                // A local path, when present, is resolved to a file path and normalised through
                // Uri.parse.
                val localPath = if (pathAvail) PreparatorUtils.getLocalFilePath(attribute.path!!.value)?.let { Uri.parse(it).toString() } else null

                // Set main image to DetailImageWidget
                if (mainImage == null && (localPath != null || attribute.url != null)) {
                    // A local file wins over the remote url; e.g. an attribute with both a local
                    // path and a url uses the local path. The attribute value carries the crop
                    // format read below.
                    mainImage = Triple(
                        attribute.guid,
                        localPath ?: attribute.url ?: "",
                        attribute.value
                    )
                }

                // Each gallery photo keeps the attribute guid as id, so the main image and strip
                // thumbnails can open the gallery at the matching photo.
                photos.add(PhotoPagerFragment.Photo().apply {
                    id = attribute.guid
                    if (localPath != null) {
                        path = localPath
                    } else {
                        url = attribute.url
                    }
                })
            }
        }

        mainImage?.let { image ->
            val scaleType =
                if (image.third == "centerInside") {
                    ImageView.ScaleType.CENTER_INSIDE
                } else {
                    ImageView.ScaleType.CENTER_CROP
                }

            dynamicWidgetListModel += W.detailImageWidget(image.second, scaleType).apply {
                setOnClickListener(
                    getOpenGalleryClickListener(
                        photos = photos,
                        selectedPhotoId = image.first
                    )
                )
                setAccessibilityClickText(getString(R.string.access_show_gallery))
            }
        }
        // The title falls back to the generic detail string when the item has none, and is marked
        // as a header for accessibility.
        dynamicWidgetListModel.add(TextWidget().apply {
            setText(item.title ?: appContext.getString(R.string.detail))
            setTextSizePx(appContext.resources.getDimension(R.dimen.text_biggest))
            setAccessibilityIsHeader(true)
        })

        // The PARKING_FREE_SPOTS value is read as free/total. For example, 12/40 gives max 40 and
        // value 12. A value that does not split into exactly two parts adds no widget.
        val parkingWidget = item.attributes.firstOrNull {
            it.type == AttributeType.PARKING_FREE_SPOTS.value
        }?.value?.let {
            it.split("/").takeIf { it.size == 2 }?.let {
                ParkingProgressBarWidget().apply{
                    setMax(it[1].toInt())
                    setValue(it[0].toInt())
                    setPaddingLeftPx(32.dp)
                    setPaddingRightPx(32.dp)
                }
            }
        }
        parkingWidget?.let { dynamicWidgetListModel.add(it) }

        // Only the first MPLA_PARKING attribute is used, and its value is the account handed to
        // the payment listener.
        val mplaAttribute: Attribute? = item.attributes.firstOrNull {
            it.type == AttributeType.MPLA_PARKING.value
        }

        mplaAttribute?.let {
            val accountKey = it.value

            // Without a value, the MPLA payment button is not shown.
            accountKey?.let { account ->
                dynamicWidgetListModel.add(RoundedButtonWidget().apply {
                    setFillColor(context?.getETColor(R.color.colorPrimary))
                    setTextColorRes(R.color.white)
                    setHeightPx(50.dp)
                    setWidthPx(-1)
                    setRoundRadiusPx(30f.dp)
                    setText("MPLA platba")
                    setOnClickListener(this@DetailFragment.mplaPaymentListener(account, dynamicWidgetListModel, item, mainImage, poiItems))
                })
            }
        }

        // One button per date, each with its own calendar listener for that date.
        item.dates.forEach { date ->
            dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                setIconUrl("assets://time")
                setTintColor(sectionColor)
                setTitle(CityguideDateUtils.getFormattedDate(date))
                setTextColor(EtColorRes(R.color.gray_darker))
                setAccessibilityClickText(getString(R.string.access_save_calendar))
                setOnClickListener(this@DetailFragment.calendarListener(date, dynamicWidgetListModel, item, mainImage, poiItems))
            })
        }

        // True only when the first GPX attribute has a non-blank path. It is passed to
        // placeListener.
        val isGpxAvail = item.extractAttrs(AttributeType.GPX).firstOrNull()?.path?.value?.isNotBlank() == true
        val fromSectionMapFragment = arguments?.getBoolean(FROM_MAP) ?: false
        // Items opened from the section map get no location row. Otherwise the plain place text is
        // added only when the lets call over longitude, latitude and placeListener returns null.
        if (!fromSectionMapFragment && lets(item.longitude, item.latitude,
                placeListener(dynamicWidgetListModel, isGpxAvail, item, mainImage, poiItems)) == null) {
            item.place?.let { place ->
                if (place.isNotBlank()) {
                    dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                        setIconUrl("assets://poi")
                        setTintColor(sectionColor)
                        setTextColor(EtColorRes(R.color.gray_darker))
                        // The place is trimmed before display. The isNotBlank check above keeps
                        // the row from being empty.
                        setTitle(item.place!!.trim())
                        setHideArrow(true)
                    })
                }
            }
        }

        // All ACTION_BUTTON attributes come before all BOOKING ones, which fixes the order of the
        // buttons.
        val buttonList = ArrayList<Attribute>()
        buttonList.addAll(item.extractAttrs(AttributeType.ACTION_BUTTON))
        buttonList.addAll(item.extractAttrs(AttributeType.BOOKING))

        buttonList.forEach {
            // An action button needs a url and an attached activity. Its label falls back to the
            // url when the attribute has no text.
            if (it.type == AttributeType.ACTION_BUTTON.value && it.url != null) {
                activity?.let { activity ->
                    dynamicWidgetListModel.add(getRoundedCTA(
                        textCTA = it.text ?: it.url!!,
                        onCLick = actionButtonListener(activity, it.url!!, it, dynamicWidgetListModel, item, mainImage, poiItems)
                    ))
                }
            }

            // Every BOOKING attribute adds its own button with the same book label.
            if (it.type == AttributeType.BOOKING.value) {

                dynamicWidgetListModel.add(
                    getRoundedCTA(
                        textCTA = appContext.getString(R.string.book),
                        onCLick = bookingListener(dynamicWidgetListModel, item, mainImage, poiItems)
                    )
                )
            }
        }


        // Only the first GPX attribute is used. The button is shown whenever its path is non-null,
        // even if blank, unlike isGpxAvail.
        item.extractAttrs(AttributeType.GPX).firstOrNull()?.path?.let { localFilePath ->
            dynamicWidgetListModel.add(
                getRoundedCTA(
                    textCTA = appContext.getString(R.string.show_on_map),
                    onCLick = gpxListener(localFilePath, dynamicWidgetListModel, item, mainImage, poiItems)
                )
            )
        }

        // Only one body source is rendered, in priority order: JSON text blocks, then HTML, then
        // plain text.
        if (!item.textBlocks.isNullOrBlank()) {
            dynamicWidgetListModel.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
        } else if (!item.textHtml.isNullOrBlank()) {
            val htmlParser = HTMLParser()
            // HTML is first converted to the same JSON block format, so both rich sources go
            // through BlockRenderer.getWidgetsFromJson.
            val jsonTextBlocks = htmlParser.parseToString(item.textHtml!!)
            dynamicWidgetListModel.addAll(BlockRenderer.getWidgetsFromJson(jsonTextBlocks))
        } else if (!item.text.isNullOrBlank()) {
            // Plain text gets clickable links tinted in the section color, opened through
            // chromeTabLinkClick.
            dynamicWidgetListModel.add(TextWidgetWithChromeTab().apply {
                setText(item.text ?: appContext.getString(R.string.text))
                setLinkColor(sectionColor)
                setTextSizePx(DisplayUtils.spToPx(14f))
                setToolbarColor(sectionColor)
                setLinespacingMultiplier(1.5f)
                setOnLinkClick(
                    chromeTabLinkClick(this)
                )
            })
        }

        val eventsAttrs = item.extractAttrs(AttributeType.ITEM_EVENTS)
        // eventsAction runs only when at least one ITEM_EVENTS attribute exists.
        if (eventsAttrs.firstOrNull() != null) {
            // runBlocking makes logic wait until eventsAction has finished on the IO dispatcher,
            // so whatever it adds comes before the opening hours section.
            runBlocking(Dispatchers.IO) {
                eventsAction(dynamicWidgetListModel, item, mainImage, poiItems)
            }
        }

        // Opening hours get a separator, a header and a link-aware text, and only when the time
        // string is not empty.
        item.time?.takeIf { it.isNotEmpty() }?.let { time ->
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(appContext.getString(R.string.office_hours)))
            dynamicWidgetListModel.add(TextWidgetWithChromeTab().apply {
                setText(time)
                setLinkColor(sectionColor)
                setLinespacingMultiplier(1.5f)
            })
        }

        val sliderItemList = ArrayList<SlideWidget.SliderItem>()
        // The strip starts at index 1 of the raw photoItems list, since index 0 is treated as the
        // main image. For example, 3 slider attributes put attributes 1 and 2 in the strip. Each
        // thumbnail opens the gallery at its own guid.
        if (photoItems.size > 1) {
            for (i in 1 until photoItems.size) {
                sliderItemList.add(SlideWidget.SliderItem("", "", null, photoItems[i].url, photoItems[i].path?.value,
                    getOpenGalleryClickListener(photos, photoItems[i].guid)))
            }
        }

        if (sliderItemList.isNotEmpty()) {
            dynamicWidgetListModel.add(
                W.slideWidget(sliderItemList).apply {
                    setPaddingTopPx(Defaults.paddingTop)
                    setPaddingBottomPx(Defaults.paddingBottom)
                    setHeightPx(100.dp)
                    setCornerRadiusPx(10f.dp)
                    setSpaceBetwenImagesPx(Defaults.paddingRight)
                }
            )
        }

        // adding web link promo-button
        item.url?.let { url ->
            if (url.isNotBlank() && !url.startsWith("piseckem://")) {
                // The online-detail button has bold text in the section color and a globe icon.
                dynamicWidgetListModel.add(
                    W.basicButtonWidget().apply {
                        setTextColor(sectionColor)
                        setTypeFace(Typeface.BOLD)
                        setTintColor(sectionColor)
                        setIconUrl("assets://globe")
                        setIconSize(32.dp)
                        setIconRightMargin(8.dp)
                        setTitle(appContext.getString(R.string.show_online_detail))
                        // The click listener and its accessibility text are attached only while
                        // the fragment has an activity.
                        activity?.let { activity ->
                            setOnClickListener(onlineClickListener(activity, this, url, dynamicWidgetListModel, item, mainImage, poiItems))
                            setAccessibilityClickText(getString(R.string.access_show_online))
                        }
                    }
                )
            }
        }

        // Contacts
        val contactAttributes = item.extractAttrs(
            AttributeType.CONTACT_EMAIL,
            AttributeType.CONTACT_PHONE,
            AttributeType.CONTACT_WEB,
            AttributeType.CONTACT_DATOVA_SCHRANKA
        )
        // hasContacts is true when either source has an entry. Item contacts count only with a
        // non-empty value, while contact attributes count unfiltered.
        val contacts = item.contacts.filter { !it.value.isNullOrEmpty() }
        val hasContacts = !(contacts.isEmpty() && contactAttributes.isEmpty())

        // Icon, click action and accessibility texts of one contact button
        class ContactButton(
            val iconUrl: String,
            val click: View.OnClickListener,
            val accessContentDescription: String,
            val accessClickTextRes: Int
        )

        // Shared by the attribute contact loop. The title is the attribute text when non-blank,
        // else its value; the caller checks the value is not blank, so the !! does not fail there.
        fun addContactButton(contact: ContactButton, attribute: Attribute, dynamicWidgetListModel: MyDynamicWidgetListModel) {
            dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                setTextColor(EtColorRes(R.color.gray_darker))
                setTitle((if (!attribute.text.isNullOrBlank()) attribute.text else attribute.value)!!)
                setTintColor(sectionColor)
                setIconUrl(contact.iconUrl)
                setOnClickListener(contact.click)
                setAccessibilityContentDescription(contact.accessContentDescription)
                setAccessibilityClickText(getString(contact.accessClickTextRes))
            })
        }

        /* Add section header */
        if (!poiItems.isNullOrEmpty()) {
            // The POI section only exists when showData passed a non-empty list.
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(R.string.detail_header_pois))

            /* Add POIS */
            poiItems.forEach { itemFull ->
                dynamicWidgetListModel.add(ListItemWidgetPoi().apply {
                    setPaddingRightPx(8.dp)
                    setPaddingLeftPx(8.dp)
                    setPaddingTopPx(8.dp)
                    setPaddingBottomPx(8.dp)
                    setTitleText(itemFull.title ?: appContext.getString(R.string.poi))
                    // A thumbnail path, when present, is used as the icon. Otherwise an Icon is
                    // built from the POI's iconUrl tinted with the section color.
                    itemFull.thumbnailPath?.let { setIconUrl(it.value) }  ?: setIcon(Icon(itemFull.iconUrl, sectionColor))
                    setIconTintColor(sectionColor)
                    setOnClickListener(
                        poiClickListener(itemFull, dynamicWidgetListModel, item, mainImage, poiItems)
                    )
                    setAccessibilityClickText(getString(R.string.access_show_poi_detail))
                })
            }
        }

        // Promo sections

        /* Add section header */
        val promos = item.extractAttrs(AttributeType.PROMO_CODE)
        // The promo header is added when any PROMO_CODE attribute exists, but only promos with a
        // non-null value get a button.
        if (promos.isNotEmpty()) {
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(R.string.detail_header_promo))

            /* Add promos */
            promos.forEach { promo ->
                promo.value?.let {
                    dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                        setTextColor(EtColorRes(R.color.gray_darker))
                        setTitle(it)
                        setTintColor(sectionColor)
                        setIconUrl("assets://spoon")
                        setOnClickListener(
                            promoClickListener(it, dynamicWidgetListModel, item, mainImage, poiItems)
                        )
                        setAccessibilityClickText(getString(R.string.access_show_poi_detail))
                    })
                }
            }
        }


        // Attachment sections
        val attachments = item.extractAttrs(
            AttributeType.ATTACHMENT_PDF,
            AttributeType.ONLINE_IMAGE,
            AttributeType.FILE_ONLINE
        ).takeIf { it.isNotEmpty() }

        // PDF attachments, online images and online files share one section and one numbering.
        attachments?.let {
            /* Add section header */
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(R.string.detail_header_attachments))

            /* Add attachments */
            attachments.forEachIndexed { index, attachment ->
                val buttonText =
                    attachment.text.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, index + 1)

                // PDFs get a web icon and pdfClick. Other attachment types get attachmentClick,
                // which also receives the whole attachment list.
                if (attachment.type == AttributeType.ATTACHMENT_PDF.value) {
                    dynamicWidgetListModel.add(
                        W.detailButtonWidget(
                            title = buttonText,
                            iconUrl = "assets://web",
                            tintColor = sectionColor,
                            onClick = pdfClick(attachment)
                        )
                    )
                } else {
                    dynamicWidgetListModel.add(
                        W.detailButtonWidget(
                            title = buttonText,
                            iconUrl = "assets://spoon",
                            tintColor = sectionColor,
                            onClick = attachmentClick(attachment,it, dynamicWidgetListModel, item, mainImage, poiItems)
                        )
                    )
                }
            }
        }

        // The contact header is shown if either contact source had entries, even though each loop
        // below may still skip entries.
        if (hasContacts) {
            dynamicWidgetListModel.add(W.separatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(appContext.getString(R.string.contact_information)))
        }
        contactAttributes.forEach {
            // Each contact attribute needs an attached activity and a non-blank value to get a
            // button.
            if (activity != null && !(it.value.isNullOrBlank())) {
                // The label is prefixed only when it differs from the value. For example, text
                // Reception with value 123 reads Reception. plus the phone text, while text equal
                // to the value adds nothing.
                val accessibilityPrefix = if (!it.text.isNullOrBlank() && it.text != it.value) "${it.text}. " else ""

                // The four branches cover the four types passed to extractAttrs above; any other
                // type throws UnsupportedOperationException.
                val contactButton = when (it.type) {

                    AttributeType.CONTACT_EMAIL.value -> {
                        ContactButton(
                            "assets://email",
                            contactEmailClick(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_email_text, it.value),
                            R.string.access_email_click
                        )
                    }
                    AttributeType.CONTACT_PHONE.value -> {
                        ContactButton(
                            "assets://phone",
                            contactPhoneClick(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_phone_text, it.value.spaceAfterChar()),
                            R.string.access_phone_click
                        )
                    }
                    AttributeType.CONTACT_WEB.value -> {
                        ContactButton(
                            "assets://spoon",
                            wwwClick(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_www_text, it.value),
                            R.string.access_www_click
                        )
                    }
                    AttributeType.CONTACT_DATOVA_SCHRANKA.value -> {
                        ContactButton("assets://email",
                            datovaClick(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_datova_zprava_text, it.value.spaceAfterChar()),
                            R.string.access_datova_zprava_click
                        )
                    }
                    else -> {
                        throw UnsupportedOperationException()
                    }
                }

                addContactButton(contactButton, it, dynamicWidgetListModel)
            }
        }

        // Item contacts are read again from item.contacts, so blank values are skipped here by the
        // check below. The type codes map 1 to phone, 2 to email and 3 to web; any other code
        // throws.
        item.contacts.forEach {
            if (activity != null && !(it.value.isNullOrBlank())) {
                val accessibilityPrefix =
                    if (!it.title.isNullOrBlank() && it.title != it.value) "${it.title}. " else ""

                val contactButton = when (it.type) {

                    2 -> {
                        ContactButton(
                            "assets://email",
                            contactEmailClick2(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_email_text, it.value),
                            R.string.access_email_click
                        )
                    }
                    1 -> {
                        ContactButton(
                            "assets://phone",
                            contactPhoneClick2(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_phone_text, it.value.spaceAfterChar()),
                            R.string.access_phone_click
                        )
                    }
                    3 -> {
                        ContactButton(
                            "assets://spoon",
                            contactWwwClick(it, dynamicWidgetListModel, item, mainImage, poiItems),
                            accessibilityPrefix + getString(R.string.access_www_text, it.value),
                            R.string.access_www_click
                        )
                    }
                    else -> {
                        throw UnsupportedOperationException()
                    }
                }

                dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                    setTextColor(EtColorRes(R.color.gray_darker))
                    // The title falls back to the value when the contact title is blank, matching
                    // the prefix rule above.
                    setTitle(if (it.title.isNullOrBlank()) it.value!! else it.title!!)
                    setTintColor(sectionColor)
                    setIconUrl(contactButton.iconUrl)
                    setOnClickListener(contactButton.click)
                    setAccessibilityContentDescription(contactButton.accessContentDescription)
                    setAccessibilityClickText(getString(contactButton.accessClickTextRes))
                })
            }
        }

        // Business cards
        val businessCards = item.extractAttrs(AttributeType.BUSINESS_CARD).takeIf { it.isNotEmpty()}

        // Business cards are sorted by attribute type. The position after sorting is passed as the
        // widget id, and cards for which W.businessCardWidget returns null are dropped.
        businessCards?.let{
            /* Add section header */
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(R.string.detail_header_contacts))

            /* Add business cards */
            it.sortedBy { it.type }.forEachIndexed { i, businessCardAttribute ->
                if (businessCardAttribute.value != null) {
                    W.businessCardWidget(businessCardAttribute.value!!, null, null, i.toLong())?.let { dynamicWidgetListModel.add(it) }
                }
            }
        }

        // Comments
        val comments = item.extractAttrs(AttributeType.DEFECT_COMMENT)
        // A comment needs both its value, shown as the date text, and its text. Either one missing
        // skips it.
        if (comments.isNotEmpty()) {
            /* Add section header */
            dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetListModel.add(W.detailHeaderWidget(appContext.getString(R.string.comments)))

            /* Add comments */
            comments.forEach { commentAttribute ->
                if (commentAttribute.value != null && commentAttribute.text != null) {
                    dynamicWidgetListModel.add(
                        W.detailCommentWidget(
                            dateText = commentAttribute.value!!,
                            comment = commentAttribute.text!!
                        )
                    )
                }
            }
        }

        // Section: rating section
        val ratings = item.extractAttrs(AttributeType.RATING)

        // RATING attributes only switch the section on. One rating block is built per
        // ET_GUID_STRING attribute with a non-null value.
        if (ratings.isNotEmpty()) {
            item.extractAttrs(AttributeType.ET_GUID_STRING).takeIf { it.isNotEmpty() }?.let{

                /* Add rating separator */
                dynamicWidgetListModel.add(W.detailHeaderSeparatorWidget())

                /* Add rating section */
                for (attr in it) {
                    // Each guid gets its own block: header, rating widget, rate button, comments
                    // header and commentary widget, in that order.
                    attr.value?.let {

                        /* Header */
                        dynamicWidgetListModel.add(
                            W.detailHeaderWidget(appContext.getString(R.string.rating)).apply {
                                setPaddingBottomPx(0.dp)
                            }
                        )

                        /* Rating widget */
                        val ratingWidget = W.ratingWidget(it)
                        dynamicWidgetListModel.add(ratingWidget)


                        /* Commentary */
                        val ratingCommentaryWidget = RatingCommentaryWidget().apply {setGuid(it)}

                        /* Rate button */
                        dynamicWidgetListModel.add(RoundedButtonWidget().apply {
                            setFillColor(context?.getETColor(R.color.colorPrimary))
                            setTextColorRes(R.color.white)
                            setHeightPx(50.dp)
                            setWidthPx(-1)
                            setRoundRadiusPx(30f.dp)
                            setPaddingBottomPx(24.dp)
                            setText(appContext.getString(R.string.rate))
                            setOnClickListener(ratingClickListener(
                                ratingWidget, ratingCommentaryWidget,
                                attr, dynamicWidgetListModel, item, mainImage, poiItems
                            ))
                        })

                        /* Comment */
                        dynamicWidgetListModel.add(W.detailHeaderWidget(appContext.getString(R.string.comments)).apply {
                            setPaddingBottomPx(0.dp)
                        })
                        dynamicWidgetListModel.add(ratingCommentaryWidget)

                    }
                }
            }
        }

        val qr = item.extractAttrs(AttributeType.QR_CODE)
        val sms = item.extractAttrs(AttributeType.SMS_PAYMENT)

        // One Platby header covers both payment kinds. It is added when either list is non-empty.
        if (sms.isNotEmpty() || qr.isNotEmpty()) {
            dynamicWidgetListModel.add(
                W.detailHeaderWidget("Platby").apply {
                    setPaddingBottomPx(0.dp)
                }

            )
        }

        // Each QR_CODE attribute gets a pay button. The title falls back to a fixed label when the
        // attribute has no text.
        qr.forEach { attr ->
            dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                setIconUrl("assets://penize")
                setTintColor(sectionColor)
                setTitle(attr.text ?: "QR platba")
                setTextColor(EtColorRes(R.color.gray_darker))
                setAccessibilityClickText(getString(R.string.access_qr_pay))
                setOnClickListener(qrClickListener(attr, dynamicWidgetListModel, item, mainImage, poiItems))
            })
        }

        sms.forEach { attr ->
            val smsInfo: SMSInfo? = TypeConvertors().smsFromJson(attr.value)

            smsInfo?.let {
                dynamicWidgetListModel.add(W.basicButtonWidget().apply {
                    setIconUrl("assets://penize")
                    setTintColor(sectionColor)
                    setTitle(attr.text ?: "DMS platba")
                    setTextColor(EtColorRes(R.color.gray_darker))
                    setAccessibilityClickText(getString(R.string.access_qr_pay))
                    setOnClickListener(smsClickListener(smsInfo, attr, dynamicWidgetListModel, item, mainImage, poiItems))
                })
            }
        }

        // The finished list replaces the adapter data in one update, and only then is the loading
        // state cleared.
        w.adapter?.updateData(dynamicWidgetListModel)
        w.hideLoading()

        // The item is recorded as opened only when IconStateType.openable2 accepts its icon url.
        if (IconStateType.openable2(item.iconUrl)) {
            CityguidePrefs.itemOpened(item.guid)
        }
    }

    /**
     * Picks the data source from the arguments: a full item shown directly, a full item with POIs
     * loaded first, or only a guid loaded through the view model. With none of these, a toast is
     * shown and back is pressed.
     */
    override fun showData() {
        val itemFull: ItemFull? = arguments?.getSerializable(ITEM_FULL) as? ItemFull

        when {
            // A guid of -1 marks an item that is rendered as passed, without posting anything to
            // the view model.
            itemFull != null && itemFull.guid == -1L -> {
                logic(itemFull)
            }
            itemFull?.guid != null && itemFull.guid != -1L -> {
                // Posting the guid lets the view model track this item while the passed copy is
                // rendered.
                viewModel.itemGuid.postValue(itemFull.guid)
                // The first POIS attribute holds a comma-separated list; e.g. a, b becomes [a, b]
                // after trimming. A missing or empty list renders the item at once.
                val poisAttrs = itemFull.extractAttrs(AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }

                if (poisAttrs.isNullOrEmpty()) {
                    logic(itemFull)
                } else {
                    viewModel.itemPoisUrls.postValue(poisAttrs)
                    // Every emission of itemPois rebuilds the whole screen with the same item and
                    // the new list.
                    viewModel.itemPois.observe(
                        this,
                        Observer { logic(itemFull, it) }
                    )
                }
            }
            // Only the guid is known here, so the item is loaded through itemEager and rendered by
            // eagerObserver.
            arguments?.getLong(ITEM_GUID) != null -> {
                arguments?.getLong(ITEM_GUID)?.let {
                    viewModel.itemGuid.postValue(it)
                    viewModel.itemEager.observe(this, eagerObserver(this))
                }
            }
            else -> {
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.unavailable_content),
                    Toast.LENGTH_SHORT
                ).show()
                // The screen is left right away, as there is nothing to show.
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Every gallery click hides the toolbar and replaces the container with a PhotoPagerFragment
     * opened at the given photo id, with the transaction pushed onto the back stack.
     */
    fun getOpenGalleryClickListener(
        photos: ArrayList<PhotoPagerFragment.Photo>,
        selectedPhotoId: Long
    ) = View.OnClickListener {
        (activity as? MainActivity)?.hideToolbar()

        // Open photo gallery
        activity?.let {it.supportFragmentManager.run {
            // The same tag is used for the back stack entry and the fragment.
            beginTransaction().addToBackStack("PhotoPagerFragment").replace(
                R.id.container,
                PhotoPagerFragment.newInstance(photos, selectedPhotoId, true),
                "PhotoPagerFragment"
            )
        }.commitAllowingStateLoss() }
    }

    /**
     * Shared builder for the full-width call-to-action buttons: section color fill, gray stroke
     * and white text.
     */
    private fun getRoundedCTA(textCTA: String, onCLick: View.OnClickListener?, accessibilityText: String = "") =
        RoundedButtonWidget().apply {
            setAccessibilityClickText(accessibilityText)
            setOnClickListener(onCLick)
            setText(textCTA)
            setHeightPx(46.dp)
            setRoundRadiusPx(23f.dp)
            setWidthPx(-1)
            setStrokeWidthPx(1.dp)
            setFillColor(sectionColor)
            setTextColorRes(R.color.white)
            setStrokeColorRes(R.color.gray)
            setTypeface(Typeface.NORMAL)
        }

    /**
     * Opens the section map for this single item, titled and colored like the detail.
     */
    open fun showMap(title: String, item: ItemFull) {
        navigator?.navigateToSectionMapFragment(arrayListOf(item), sectionTitle = title, sectionColor = sectionColor)
    }

    /**
     * Opens the section map for a list of items plus an optional path; a null list is replaced by
     * an empty one.
     */
    fun showMap(title: String, path: String?, pois: ArrayList<ItemFull>?) {
        navigator?.navigateToSectionMapFragment(pois ?: ArrayList(), sectionTitle = title, sectionColor = sectionColor, path = path)
    }

}
