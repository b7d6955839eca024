/*
 * Holds one editor item as decoded by Moshi, with the @Json names giving the JSON keys, and
 * converts it into the app's ItemFull model. Both conversions copy the same text, position, type,
 * color and attribute fields, choose the release date the same way and keep a link back to this
 * object through EditorItem. They differ in how they set the guid, the icon URL, the dates and the
 * parent section.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.data.typeconverterxml.DateTypeConverter

import java.io.Serializable

data class EditorItemWithAttributes(
        @Json(name = "title")
        var title: String,
        @Json(name = "description")
        var description: String?,
        @Json(name = "latitude")
        var latitude: Float?,
        @Json(name = "longitude")
        var longitude: Float?,
        @Json(name = "place")
        var place: String?,
        @Json(name = "creator")
        var creator: String?,
        @Json(name = "view_type")
        var view_type: Int?,
        @Json(name = "item_attributes")
        var attributes: List<AttrEditor>?,
        @Json(name = "icon_url")
        var icon_url: String? = null,
        @Json(name = "id")
        var id: Int? = null,
        @Json(name = "release_date")
        var release_date: String? = null,
        @Json(name = "approved_at")
        var approved_at: String? = null,
        @Json(name = "subtitle")
        var subtitle: String? = null,
        @Json(name = "created_at")
        var created_at: String? = null,
        @Json(name = "color")
        var color: String? = null,
        @Json(name = "item_dates")
        var item_dates: List<EditorItemDate>? = null
) :Serializable {
    /**
     * Builds an ItemFull linked to parentSection; the guid is always -1 even when id is set, and
     * item_dates is not copied.
     */
    fun toItemFull(parentSection: SectionBrief) : ItemFull {
        return ItemFull()
                .apply {
                    guid = -1
                    title = this@EditorItemWithAttributes.title
                    subtitle = this@EditorItemWithAttributes.subtitle
                    textHtml = description
                    latitude = this@EditorItemWithAttributes.latitude
                    longitude = this@EditorItemWithAttributes.longitude
                    place = this@EditorItemWithAttributes.place
                    type = view_type
                    // A null or blank release_date falls back to created_at, so release_date ""
                    // with created_at set parses created_at instead.
                    val finalDate = if (release_date.isNullOrBlank()) created_at else release_date
                    releaseDate = DateTypeConverter().read(finalDate)
                    iconUrl = icon_url?.let { "assets://$it" }
                    // Missing attributes give an empty list rather than null.
                    attributes = this@EditorItemWithAttributes.attributes?.map { it.toAttribute() } ?: emptyList()
                    originaEditorItem = EditorItem.fromEditorItemWithAttributesRes(this@EditorItemWithAttributes)
                    parentSectionBrief = parentSection
                    color = this@EditorItemWithAttributes.color
                }
    }
    /**
     * Unlike toItemFull, takes the guid from id, adds the color as an icon tint and copies one
     * date range, but sets no parent section.
     */
    fun toItemFullForClosure(): ItemFull {
        return ItemFull()
                .apply {
                    // A null id gives guid -1, the value toItemFull always uses.
                    guid = this@EditorItemWithAttributes.id?.toLong() ?: -1
                    title = this@EditorItemWithAttributes.title
                    subtitle = this@EditorItemWithAttributes.subtitle
                    textHtml = description
                    latitude = this@EditorItemWithAttributes.latitude
                    longitude = this@EditorItemWithAttributes.longitude
                    place = this@EditorItemWithAttributes.place
                    type = view_type
                    val finalDate = if (release_date.isNullOrBlank()) created_at else release_date
                    releaseDate = DateTypeConverter().read(finalDate)
                    iconUrl = icon_url?.let { "assets://$it?tint=${this@EditorItemWithAttributes.color}" }
                    attributes = this@EditorItemWithAttributes.attributes?.map { it.toAttribute() } ?: emptyList()
                    // Only the first item_dates entry becomes a Date with id -1, and later entries
                    // are dropped; a null or empty list gives no dates, so the !! is reached only
                    // after that check.
                    dates = if (!this@EditorItemWithAttributes.item_dates.isNullOrEmpty()) listOf(Date(-1, startDate = DateTypeConverter().read(item_dates!![0].startDate), endDate = DateTypeConverter().read(item_dates!![0].endDate))) else emptyList()
                    originaEditorItem = EditorItem.fromEditorItemWithAttributesRes(this@EditorItemWithAttributes)
                    color = this@EditorItemWithAttributes.color
                }
    }
}
