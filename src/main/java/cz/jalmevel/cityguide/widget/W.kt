/*
 * Builds preconfigured UI widgets for list rows, detail screens, dashboards, departure boards,
 * surveys, search and business cards. Each function creates a fresh widget, sets its padding,
 * colors, texts and listeners, and returns it without keeping any state between calls. Several
 * builders reuse others: the three list-row builders start from listItemWidget, detailButtonWidget
 * starts from basicButtonWidget, and detailHeaderSeparatorWidget is separatorWidget. A section's
 * color string, when not blank, is prefixed with "#" and parsed as the tint; otherwise a color
 * resource is used.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

object W {

    /**
     * Builds the older list row. A null itemGuid becomes -1 for the constructor, while the
     * itemGuid property keeps the null. The icon URL is set only when pathUrl is non-null, so the
     * widget's own value stays otherwise.
     */
    @Deprecated("Vsechno pujde pres resolver")
    fun listButtonWidget(
        title: String,
        subtitle: String,
        itemGuid: Long? = null,
        icon: Icon?,
        pathUrl: String?,
        onClickListener: View.OnClickListener?
    ): ListItemWidget {

        val widget = ListItemWidget(itemGuid ?: -1)

        // All four paddings are zeroed, so the row's own layout controls its spacing.
        widget.paddingRightPx = 0
        widget.paddingLeftPx = 0
        widget.paddingTopPx = 0
        widget.paddingBottomPx = 0

        widget.itemGuid = itemGuid
        widget.titleText = title
        widget.subtitleText = subtitle
        widget.icon = icon
        if (pathUrl != null)
            widget.iconUrl = pathUrl
        widget.setOnClickListener(onClickListener)

        return widget
    }

    /**
     * Only vertical padding is zeroed; horizontal padding keeps the widget defaults.
     * detailButtonWidget builds on this, so changes here affect detail buttons too.
     */
    fun basicButtonWidget(): BasicButtonWidget {
        val widget = BasicButtonWidget()
        widget.paddingTopPx = 0
        widget.paddingBottomPx = 0
        return widget
    }

    /**
     * Delegates to separatorWidget, so it is the same 1dp gray line inset by the default side
     * paddings.
     */
    fun detailHeaderSeparatorWidget(): SpaceWidget = separatorWidget()

    fun detailCommentWidget(dateText: String, comment: String): TextWidget {
        val widget = TextWidget()
        // Date and comment go on separate lines; an empty date leaves an empty first line.
        widget.text = "$dateText\n$comment"
        return widget
    }

    fun roundedButton(text: String, onClick: View.OnClickListener): RoundedButtonWidget {
        val widget: RoundedButtonWidget = RoundedButtonWidget()
        widget.setOnClickListener(onClick)
        widget.text = text
        // A 46dp height with a 23dp radius makes the radius exactly half the height, which rounds
        // both ends fully.
        widget.heightPx = getDp(46)
        widget.roundRadiusPx = getDp(23.0F)
        widget.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        widget.strokeWidthPx = getDp(1)
        widget.fillColor = EtColorRes(R.color.white)
        widget.textColorRes = R.color.gray_darker
        widget.strokeColorRes = R.color.gray
        widget.typeface = Typeface.NORMAL

        return widget
    }

    fun ratingEditWidget(): RatingEditWidget {
        val widget =
            RatingEditWidget()
        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        return widget
    }

    fun textWidgetWithChromeTab(text: String): TextWidgetWithChromeTab {
        val widget =
            TextWidgetWithChromeTab()
        widget.linespacingMultiplier = 1.5f
        widget.text = text
        return widget
    }

    fun getEditTextWidget(
        hint: String = "",
        text: String? = "",
        inputType: Int? = null,
        imeOptions: Int? = null,
        delegate: IEditTextDelegate? = null,
        validator: ((String) -> String?)? = null
    ): EditTextWidget {
        val widget: EditTextWidget = EditTextWidget()

        widget.hint = hint
        widget.textValue = text
        // getDp(0) gives zero, so the bottom padding is removed.
        widget.paddingBottomPx = getDp(0)
        widget.textChangedDelegate = delegate
        // The given validator returns an error text, or null for a valid text; the widget needs only
        // the valid flag.
        widget.validator = validator?.let { v -> { t: String -> v(t) == null } }

        widget.inputTypeEditText = inputType
        widget.imeOptionsEditText = imeOptions

        return widget
    }

    /**
     * The button is created disabled, so it ignores clicks until isEnable is set to true
     * elsewhere. It is filled with the primary color, has white text and fills the parent's width.
     */
    fun getBookingSendButton(onClick: View.OnClickListener): RoundedButtonWidget {
        val widget: RoundedButtonWidget = RoundedButtonWidget()

        widget.fillColor = getETColor(appContext, R.color.colorPrimary)
        widget.textColorRes = R.color.white
        widget.heightPx = getDp(50)
        widget.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        widget.roundRadiusPx = getDp(30.0F)
        widget.paddingBottomPx = getDp(24)
        widget.isEnable = false
        widget.setOnClickListener(onClick)
        widget.text = "Potvrdit rezervaci"

        return widget
    }

    fun ratingWidget(guid: String): RatingWidget {
        return RatingWidget().apply {
            this.guid = guid
        }
    }

    /**
     * Title and subtitle are passed through even when null, and the listener may be null. The row
     * gets 8dp of vertical padding.
     */
    fun mapInfoWidget(
        title: String?,
        subtitle: String?,
        onClickListener: View.OnClickListener? = null
    ): MapInfoWidget {
        return MapInfoWidget().apply {
            this.title = title
            this.subtitle = subtitle
            paddingTopPx = getDp(8)
            paddingBottomPx = getDp(8)
            setOnClickListener(onClickListener)
        }
    }

    fun fiterDividerWidget(): SpaceWidget {
        return SpaceWidget().apply {
            color = R.color.separatorColor
            // The height is a raw 2 pixels, not converted with getDp as separatorWidget does.
            heightPx = 2
        }
    }

    /**
     * Shared base for the list-row builders. A null title shows as "???" and a null subtitle as
     * empty. The title color comes from the parent section: for example "1E88E5" is parsed as
     * "#1E88E5", while a null or blank color falls back to the resource. A non-blank string that
     * isn't a valid color makes Color.parseColor throw.
     */
    fun listItemWidget(
        title: String?,
        subtitle: String?,
        parentSection: Section?,
        id: Long = -1
    ): ListItemWidgetV2 {
        val widget = ListItemWidgetV2(id)

        widget.titleText = title ?: "???"
        widget.subtitleText = subtitle ?: ""
        widget.titleTextColor = if (parentSection?.color.isNullOrBlank())
            getETColor(appContext, R.color.listItemTitleColor)
        else Color.parseColor("#" + parentSection?.color)

        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        widget.paddingTopPx = 0
        widget.paddingBottomPx = 0

        // A null title has already become "???", so this fires only for an empty or
        // whitespace-only title and gives screen readers a fallback description.
        if (widget.titleText.isBlank())
            widget.accessibilityContentDescription = appContext.getString(R.string.access_item_noname)

        return widget
    }

    /**
     * Builds a row from a map item. The icon and title always use the resource colors, because no
     * section is involved.
     */
    fun listItemWidgetFromMpItem(item: MPItem, onClick: () -> Unit): ListItemWidgetV2 {
        val widget = ListItemWidgetV2(item.id ?: -1, item.id.toString())

        widget.icon = Icon(item.iconUrl, getETColor(appContext, R.color.listItemIconTintColor))
        widget.thumbnailUrl = item.thumbnailUrl
        // On click, a row without a thumbnail URL or path whose icon is openable switches its icon
        // to the OPEN state before the caller's onClick runs.
        widget.setOnClickListener {
            if (widget.thumbnailUrl.isNullOrBlank() && widget.thumbnailPath.isNullOrBlank() && IconStateType.openable2(
                    item.iconUrl
                )
            )
                widget.changeIconTo(
                    Icon(
                        item.iconUrl,
                        getETColor(appContext, R.color.listItemIconTintColor),
                        state = IconStateType.OPEN
                    )
                )
            onClick()
        }
        widget.titleText = item.title ?: "???"
        widget.subtitleText = item.subtitle ?: ""
        widget.titleTextColor = getETColor(appContext, R.color.listItemTitleColor)

        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        widget.paddingTopPx = 0
        widget.paddingBottomPx = 0

        if (widget.titleText.isBlank())
            widget.accessibilityContentDescription = appContext.getString(R.string.access_item_noname)

        return widget
    }

    /**
     * An explicit subtitle wins over the one TextMaker derives from the item. The item's guid
     * becomes the row id.
     */
    fun listItemWidgetFromPojo(
        item: ItemFull,
        parentSection: SectionFull?,
        subtitle: String? = null,
        onClick: () -> Unit
    ): ListItemWidgetV2 {
        val widget = listItemWidget(item.title, subtitle ?: TextMaker.subtitle(item), parentSection, item.guid)

        // Bubble shows only for sections with a bubble-count control and items released after the section was last read
        val showBubble = parentSection != null && parentSection.controls?.any { it.type == ControlType.BUBBLE_COUNT.value } == true
                && item.releaseDate != null && CityguidePrefsCache.sectionReadAt(parentSection.guid).before(item.releaseDate)

        widget.apply {
            // The icon tint follows the same section-color rule as the title. Openable icons
            // restore their stored state for this guid, and other icons use DEFAULT.
            icon = Icon(item.iconUrl, if (parentSection?.color.isNullOrBlank())
                                                getETColor(appContext, R.color.listItemIconTintColor)
                                            else
                                                Color.parseColor("#"+parentSection?.color),
                state = if(IconStateType.openable2(item.iconUrl))
                    IconStateType.getStateForItem(item.guid)
                else
                    IconStateType.DEFAULT
            )
            // A stored thumbnail path value is preferred over the remote thumbnail URL.
            thumbnailUrl = item.thumbnailPath?.value ?: item.thumbnailUrl
            // The OPEN icon set on click is tinted with the resource color, not the section color
            // used at build time.
            setOnClickListener {
                if (widget.thumbnailUrl.isNullOrBlank() && widget.thumbnailPath.isNullOrBlank() && IconStateType.openable2(item.iconUrl))
                    widget.changeIconTo(
                        Icon(
                            item.iconUrl,
                            getETColor(appContext, R.color.listItemIconTintColor),
                            state = IconStateType.OPEN
                        )
                    )
                onClick()
            }
            // Refers to the local value computed above, not to the widget's own property.
            this.showBubble = showBubble
        }

        return widget
    }

    /**
     * Builds a row for a subsection, tinted by its parent section. Unlike the item rows, a click
     * only calls onClick and never changes the icon.
     */
    fun listItemWidgetFromSection(
        section: SectionBrief,
        parentSection: SectionBrief?,
        onClick: () -> Unit
    ): ListItemWidgetV2 {
        val widget = listItemWidget(section.title, section.subtitle, parentSection, section.guid)

        widget.apply {
            icon = Icon(section.iconUrl, if (parentSection?.color.isNullOrBlank())
                                                    getETColor(appContext, R.color.listItemIconTintColor)
                                                else
                                                    Color.parseColor("#"+parentSection?.color),
                state = if(IconStateType.openable2(section.iconUrl))
                    IconStateType.getStateForItem(section.guid)
                else
                    IconStateType.DEFAULT
            )
            thumbnailUrl = section.thumbnailPath?.value ?: section.thumbnailUrl
            setOnClickListener { onClick() }
        }

        return widget

    }

    /**
     * Builds on basicButtonWidget, so vertical padding is already zero. The tint and icon URL come
     * from the caller, and the accessibility click text announces that an attachment is shown.
     */
    fun detailButtonWidget(
        title: String,
        iconUrl: String,
        tintColor: Int,
        onClick: () -> Unit
    ): BasicButtonWidget {
        val widget = basicButtonWidget()
        widget.textColor = EtColorRes(R.color.gray_darker)
        widget.title = title
        widget.tintColor = tintColor
        widget.iconUrl = iconUrl
        widget.setOnClickListener { onClick() }
        widget.accessibilityClickText = appContext.getString(R.string.access_show_attachment)

        return widget
    }

    /**
     * Shows the app version name with the version code in parentheses, followed by the database
     * version that Platform derives from updateContentUrl. The text is anchored to the bottom
     * center.
     */
    fun versionWidget(updateContentUrl: String): TextWidget {
        val widget = TextWidget()
        widget.text =
            "Verze: ${Platform.getAppVersionName()} (${Platform.getAppVersionCode()}), Datab\u00e1ze: ${Platform.getDatabaseVersionName(
                updateContentUrl
            )}"
        widget.textColorRes = R.color.gray_darker
        widget.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        return widget
    }

    /**
     * A 1dp gray line whose side margins match the default paddings, so it lines up with the
     * content above and below.
     */
    fun separatorWidget(): SpaceWidget {
        val widget = SpaceWidget()
        widget.color = R.color.gray
        widget.heightPx = getDp(1)
        widget.marginLeftPx = Defaults.paddingLeft
        widget.marginRightPx = Defaults.paddingRight
        return widget
    }

    fun imageWidget(): ImageWidget {
        val widget = ImageWidget()
        return widget
    }

    /**
     * A fixed 200dp height with zero padding. The image is center-cropped unless another scale
     * type is passed.
     */
    fun detailImageWidget(
        url: String,
        scaling: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    ): ImageWidget {
        val widget = ImageWidget()
        widget.heightPx = getDp(200)
        widget.paddingTopPx = 0
        widget.paddingBottomPx = 0
        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        widget.scaleType = scaling
        widget.url = url
        return widget
    }

    /**
     * Resolves the string resource and delegates to the String overload, so both overloads style
     * the header the same way.
     */
    fun detailHeaderWidget(headerTextRes: Int): TextWidget {
        return detailHeaderWidget(appContext.getString(headerTextRes))
    }

    fun detailHeaderWidget(headerText: String): TextWidget {
        val widget = TextWidget()
        widget.textSizePx = appContext.resources.getDimension(R.dimen.text_big)
        widget.textColorRes = R.color.black
        widget.text = headerText
        // Marks the text as a heading for accessibility services.
        widget.accessibilityIsHeader = true
        return widget
    }

    /**
     * A null title shows as "?". The right-hand text defaults to empty with no click handler, so
     * the header shows no action unless both are given.
     */
    fun listHeaderWidget(
        title: String?,
        first: Boolean = false,
        id: Long = -1,
        showAll: String = "",
        showAllClick: (() -> Unit)? = null
    ): ListItemWidgetHeader {
        val widget = ListItemWidgetHeader(first, id)

        widget.text = title ?: "?"
        widget.paddingLeftPx = getDp(0)
        widget.paddingRightPx = getDp(0)
        widget.paddingTopPx = getDp(0)
        widget.paddingBottomPx = getDp(0)
        widget.rightText = showAll
        widget.rightClick = showAllClick

        return widget
    }

    fun baseTextWidget(text: String): TextWidget {
        val widget = TextWidget()
        widget.text = text
        widget.textColorRes = R.color.black
        return widget
    }

    /**
     * All padding is zeroed, so the slides span the full width of the container.
     */
    fun slideWidget(list: ArrayList<SlideWidget.SliderItem>): SlideWidget {
        val widget = SlideWidget()
        widget.list = list
        widget.paddingBottomPx = 0
        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        widget.paddingTopPx = 0
        return widget
    }

    fun dasboardTopWidget(
        imageRes: Int,
        onClickListener: View.OnClickListener
    ): DashboardTopWidget {
        val widget = DashboardTopWidget()
        widget.imageRes = imageRes
        // A weight of 2 sizes this widget relative to weighted siblings in the same row.
        widget.weight = 2
        widget.paddingBottomPx = 0
        widget.paddingLeftPx = 0
        widget.paddingRightPx = 0
        widget.paddingTopPx = 0
        widget.onClick = onClickListener
        return widget
    }

    fun departsDepartsHeader(warning: String): DepartsHeaderWidget {
        val widget = DepartsHeaderWidget()

        // The warning text is shown on the red alert background.
        widget.text = warning
        widget.bgColorRes = R.color.red_alert_bg
        return widget
    }

    fun departsFooterRopid(): DepartsFooterWidget {
        val widget = DepartsFooterWidget()

        widget.logo = c.departsLogoRes
        widget.url = c.departsProviderUrl
        return widget
    }

    /**
     * All padding is zeroed, so the tile's own layout controls its spacing.
     */
    fun dashboardWidget(icon: Icon): DashboardWidget {
        val widget = DashboardWidget()
        widget.icon = icon
        widget.paddingBottomPx = getDp(0)
        widget.paddingLeftPx = getDp(0)
        widget.paddingRightPx = getDp(0)
        widget.paddingTopPx = getDp(0)
        return widget
    }

    /**
     * The item guid and enabled flag are set on the question widget, and answers are tinted with
     * the primary color.
     */
    fun surveyQuestionWidget(q: QuestionWithAnswers, itemGuid: Long?, isEnabled: Boolean): SurveyQuestionWidget {
        val widget = SurveyQuestionWidget()
        widget.questionWitAnswers = q
        widget.paddingBottomPx = 0
        widget.itemGuid = itemGuid
        widget.paddingTopPx = 0
        widget.isEnable = isEnabled
        widget.tintColor = getETColor(appContext, R.color.colorPrimary)
        return widget
    }

    /**
     * Parses the JSON with a new Moshi instance on each call. Any exception during parsing returns
     * null instead of a widget. The JSON literal null parses to a null card, and the widget is
     * still built with no card. The id is forcedId, else the item's guid, else -1.
     */
    fun businessCardWidget(jsonStr: String, item: ItemFull? = null, parentSection: Section? = null, forcedId: Long? = null): BusinessCardWidget? {
        val moshi: Moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val jsonAdapter: JsonAdapter<BusinessCard> = moshi.adapter(BusinessCard::class.java)
        var card: BusinessCard?
        try {
             card = jsonAdapter.fromJson(jsonStr)
        } catch (e: Exception) {
            return null
        }
        // No icon is shown when there is no item or its icon URL is blank. The non-null assertion
        // holds because a null item makes the blank check true. The tint follows the section-color
        // rule.
        val icon = if(item?.iconUrl.isNullOrBlank()) null
        else Icon(item!!.iconUrl, if(parentSection?.color.isNullOrBlank())
                                        getETColor(appContext, R.color.listItemIconTintColor)
                                    else
                                        Color.parseColor("#"+parentSection?.color))
        return BusinessCardWidget(forcedId ?: item?.guid ?: -1).apply {
            businessCard = card
            paddingBottomPx = 0
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
            inicialsBgColor = etColor(R.color.businessCardInitialsBackgroundColor)
            inicialsTextColor = etColor(R.color.businessCardInitialsColor)
            nameTextColor = etColor(R.color.listItemTitleColor)
            tintColor = etColor(R.color.defaultSectionColor)
            // As with list rows, a stored thumbnail path value wins over the URL.
            thumbnailUrl = item?.thumbnailPath?.value ?: item?.thumbnailUrl
            this.icon = icon
        }
    }

    /**
     * Each text change is passed to onTextChanged, and the cursor uses the given color.
     */
    fun searchWidget(onTextChanged: (String) -> Unit, cursorColor: Int): SearchWidget {
        val widget = SearchWidget()
        widget.cursorColor = cursorColor
        widget.onTextChanged = onTextChanged
        return widget
    }
}
