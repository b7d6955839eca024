/*
 * Turns each action of the detail page into the object that carries it out. Favourite, delete and
 * edit run at once. The others return a View.OnClickListener, a function-typed handler or, for
 * events, the loader's result. Because every builder is an extension on DetailFragment, each
 * listener is bound to the page that created it. A nullable header image and POI list are
 * normalised by the private orNone helpers before they reach a listener.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/*
 * Builders of the click actions of the detail page. Each one gets the page context that
 * DetailFragment.logic passes along (the widget list, the item, the header image and the POIs)
 * and hands it to the listener class that does the work.
 */

// The listener classes keep the page context in non-null fields
private fun Triple<Long, String, String?>?.orNone(): Any = this ?: Unit

/**
 * An absent POI list becomes an empty list, so every listener built in this file that takes POIs
 * gets a non-null list.
 */
private fun List<ItemFull>?.orNone(): List<ItemFull> = this ?: emptyList()

/**
 * Builds the toggle with both icons and invokes it immediately instead of returning a listener.
 * The result is whatever FavoriteToggleAction.invoke returns.
 */
internal fun DetailFragment.favouriteClick(itemGuid: Long, favoriteIconFalse: Drawable, favoriteIconTrue: Drawable) =
    FavoriteToggleAction(itemGuid, favoriteIconFalse, favoriteIconTrue, this).invoke()

/**
 * Runs the delete for the given editor item right away rather than handing back a listener.
 */
internal fun DetailFragment.deleteClick(editorItem: EditorItem) =
    DeleteEditorItemAction(editorItem, this).invoke()

/**
 * Runs the navigation to the editor immediately; the section travels with the editor item.
 */
internal fun DetailFragment.editClick(editorItem: EditorItem, section: SectionBrief) =
    NavigateToEditorAction(editorItem, section, this).invoke()

/**
 * The account and the full page context go to the price-list listener. A missing header image is
 * replaced by Unit and missing POIs by an empty list.
 */
internal fun DetailFragment.mplaPaymentListener(
    account: String, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    NavigateToPriceListClickListener(account, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * The date goes to the calendar listener together with the page context, with nulls replaced the
 * same way as in mplaPaymentListener.
 */
internal fun DetailFragment.calendarListener(
    date: Date, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    AddToCalendarClickListener(date, model, this, item, mainImage.orNone(), poiItems.orNone())

/** Adds the map button of the item once its coordinates are known. */
internal fun DetailFragment.placeListener(
    model: MyDynamicWidgetListModel, checkPlace: Boolean, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): (Float, Float) -> Unit =
    MapButtonAdder(model, checkPlace, this, item)

/**
 * The listener is built from the fragment, the URL and the activity.
 */
internal fun DetailFragment.actionButtonListener(
    activity: FragmentActivity, url: String, attribute: Attribute, model: MyDynamicWidgetListModel,
    item: ItemFull, mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    ActionButtonClickListener(this, url, activity)

/**
 * The booking listener is built from the fragment and the item alone.
 */
internal fun DetailFragment.bookingListener(
    model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    BookingClickListener(this, item)

/**
 * The route listener gets the GPX path and the POIs; an absent POI list becomes empty first.
 */
internal fun DetailFragment.gpxListener(
    path: StringPath, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    GpxRouteClickListener(this, item, path, poiItems.orNone())

/**
 * Returns the opener typed as a (String, Int) -> Boolean handler, bound to the given tab.
 */
internal fun DetailFragment.chromeTabLinkClick(tab: TextWidgetWithChromeTab): (String, Int) -> Boolean =
    TextLinkOpener(tab)

/** Adds the events held at the item's place; null when there is no event data. */
internal fun DetailFragment.eventsAction(
    model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): Unit? =
    NearbyEventsLoader(model, this, item).load()

/**
 * The online-link listener is built from the fragment, the URL and the activity.
 */
internal fun DetailFragment.onlineClickListener(
    activity: FragmentActivity, button: BasicButtonWidget, url: String, model: MyDynamicWidgetListModel,
    item: ItemFull, mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    OnlineLinkClickListener(this, url, activity)

/**
 * Each POI row gets its own listener, bound to that one POI rather than to the page item.
 */
internal fun DetailFragment.poiClickListener(
    poi: ItemFull, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    PoiClickListener(this, poi)

/**
 * The promo value travels with the whole page context to the dialog listener.
 */
internal fun DetailFragment.promoClickListener(
    promoValue: String, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    PromoDialogClickListener(promoValue, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * Wraps the attribute in a PdfOpenAction, returned as a no-argument () -> Unit.
 */
internal fun DetailFragment.pdfClick(attribute: Attribute): () -> Unit =
    PdfOpenAction(attribute)

/**
 * The clicked attribute is passed along with the full attachments list and the page context, typed
 * as () -> Unit.
 */
internal fun DetailFragment.attachmentClick(
    attribute: Attribute, attachments: List<Attribute>, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): () -> Unit =
    OpenAttributeUrlAction(attribute, attachments, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes an Attribute; contactEmailClick2 does the same for a Contact.
 */
internal fun DetailFragment.contactEmailClick(
    attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    SendEmailAttributeClickListener(attribute, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes an Attribute; contactPhoneClick2 does the same for a Contact.
 */
internal fun DetailFragment.contactPhoneClick(
    attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    CallPhoneAttributeClickListener(attribute, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes an Attribute; contactWwwClick does the same for a Contact.
 */
internal fun DetailFragment.wwwClick(
    attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    OpenUrlAttributeClickListener(attribute, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * The attribute and the normalised page context go to the share listener.
 */
internal fun DetailFragment.datovaClick(
    attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    ShareAttributeClickListener(attribute, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes a Contact; it is the counterpart of contactEmailClick.
 */
internal fun DetailFragment.contactEmailClick2(
    contact: Contact, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    SendEmailContactClickListener(contact, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes a Contact; it is the counterpart of contactPhoneClick.
 */
internal fun DetailFragment.contactPhoneClick2(
    contact: Contact, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    CallPhoneContactClickListener(contact, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * This variant takes a Contact; it is the counterpart of wwwClick.
 */
internal fun DetailFragment.contactWwwClick(
    contact: Contact, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    OpenUrlContactClickListener(contact, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * Both rating widgets go to one listener, together with the attribute and the normalised page
 * context.
 */
internal fun DetailFragment.ratingClickListener(
    ratingWidget: RatingWidget, ratingCommentaryWidget: RatingCommentaryWidget, attribute: Attribute,
    model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    RatingClickListener(ratingWidget, ratingCommentaryWidget, attribute, model, this, item, mainImage.orNone(), poiItems.orNone())

/**
 * Only the fragment and the attribute reach the QR listener.
 */
internal fun DetailFragment.qrClickListener(
    attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    QrPaymentClickListener(this, attribute)

/**
 * Only the fragment and the SMS data reach the listener.
 */
internal fun DetailFragment.smsClickListener(
    sms: SMSInfo, attribute: Attribute, model: MyDynamicWidgetListModel, item: ItemFull,
    mainImage: Triple<Long, String, String?>?, poiItems: List<ItemFull>?
): View.OnClickListener =
    SendSmsClickListener(this, sms)

/** Renders the item loaded by guid, or leaves the screen when it cannot be loaded. */
internal fun eagerObserver(fragment: DetailFragment): DetailItemObserver<ItemFull> =
    DetailItemObserver(fragment)
