/*
 * Converts ticket list documents into read-only Defect objects and caches them in DefectsPrefs as
 * a single JSON string. saveDefects maps every item through Item.toDefect with the document's
 * shared attribute list and overwrites the stored JSON, and loadDefects reads that JSON back. The
 * ApiResponse extension uses the same mapping to pick one ticket from a fresh response, and it
 * does not touch the stored list.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.preparator.Entities
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectComment
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

/**
 * The user's sent defects (tickets from c.ticketListUrl), kept in the defect preferences so the
 * last loaded list is there without a connection.
 */
object DefectUtils {
    private const val SENT_DEFECTS = "SENT_DEFECTS"

    /**
     * The tickets stored by the last saveDefects; empty when none were stored.
     */
    fun loadDefects(): List<Defect> =
        DefectConvertors().defectsFromJson(DefectsPrefs.prefs.getString(SENT_DEFECTS, null)) ?: emptyList()

    /**
     * Stores the tickets of a ticket list document, replacing the previous ones.
     */
    fun saveDefects(entities: Entities) {
        // All items share one flat attribute list, and toDefect picks out each item's own
        // attributes by attributeItem.
        val attributes = entities.attribute ?: emptyList()
        val defects = entities.item?.map { it.toDefect(attributes) } ?: emptyList()
        // apply() writes in the background, and a document without items still overwrites the
        // tickets stored before.
        DefectsPrefs.prefs.edit().putString(SENT_DEFECTS, DefectConvertors().defectsToJson(defects)).apply()
    }
}

/**
 * A ticket item as a read-only defect; its category, photo and office comments come from its
 * attributes among the given ones. The local thumbnail saved when it was sent is kept.
 */
fun Item.toDefect(attributes: List<Attribute>): Defect {
    // An attribute belongs to this item when its attributeItem equals the item's guid, and every
    // lookup below searches only this subset.
    val own = attributes.filter { it.attributeItem == guid }
    // Online and slider images both count, and the first in attribute order wins. imagePath falls
    // back to thumbnailUrl only when the item has neither.
    val image = own.firstOrNull { it.type == AttributeType.ONLINE_IMAGE.value || it.type == AttributeType.SLIDER_IMAGE.value }
    return Defect(
        id = guid,
        title = title,
        subtitle = subtitle,
        desc = text,
        category = own.firstOrNull { it.type == AttributeType.DEFECT_CATEGORY.value }?.value,
        time = time,
        address = place,
        lat = latitude?.toDouble(),
        lng = longitude?.toDouble(),
        imagePath = image?.url ?: thumbnailUrl,
        thumbnailPath = DefectsPrefs.getThumbnailForDefect(guid),
        editable = false,
        comments = own.filter { it.type == AttributeType.DEFECT_COMMENT.value }
            .map { DefectComment(dateText = it.value, text = it.text) }
    )
}

/**
 * The defect with this guid from a ticket list response; null when the call failed or the list
 * does not have it.
 */
fun ApiResponse<CityguidePreparatorResponse>.toDefect(guid: Long): Defect? {
    // A non-success response, or a success without a body or entities, returns null here.
    val entities = (this as? ApiSuccessResponse<CityguidePreparatorResponse>)?.body?.entities ?: return null
    // The whole attribute list is passed on, because toDefect does its own filtering by guid.
    return entities.item?.firstOrNull { it.guid == guid }?.toDefect(entities.attribute ?: emptyList())
}
