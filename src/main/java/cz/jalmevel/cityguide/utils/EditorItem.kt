/*
 * Converts between the server's item shape, where most data sits in a generic attribute list keyed
 * by type codes, and a flat editor model with one field per value, and back again. Reading picks
 * the first matching attribute for single-valued fields and every matching attribute for images
 * and PDFs. Writing rebuilds the attribute list from the fields. Images read from both
 * ONLINE_IMAGE and SLIDER_IMAGE come back as ONLINE_IMAGE. Companion helpers also derive a
 * publish-state label from approved_at, sellStatus and type.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.AttrEditor
import cz.jalmevel.cityguide.preparator.EditorItemRequestContainer
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributes
import cz.jalmevel.cityguide.preparator.FileObj

import java.io.Serializable

/**
 * Implements java.io.Serializable, so every property type must also be serializable for Java
 * serialization of an instance to succeed.
 */
data class EditorItem(
        val type: ItemType,
        val title: String,
        val description: String? = null,
        val latitude: Float? = null,
        val longitude: Float? = null,
        val place: String? = null,
        val category: String? = null,
        val email: String? = null,
        val phone: String? = null,
        var photos: List<AttachmentBase64> = emptyList(),
        val attachments: List<AttachmentBase64> = emptyList(),
        val paymentInfo: PaymentInfo? = null,
        val smsInfo: SMSInfo? = null,
        val endDate: String? = null,
        val creator: String? = null,
        val id: Int? = null,
        val sellStatus: SellStatus? = null,
        val approved_at: String? = null,
        val subtitle: String? = null
) : Serializable {
    companion object {
        fun fromEditorItemWithAttributesRes(orig: EditorItemWithAttributes): EditorItem {
            // The type is found by matching view_type against each ItemType.value; a null or
            // unknown code falls back to ItemType.NONE. endDate is not read here, so it stays
            // null.
            return EditorItem(type = ItemType.values().firstOrNull { it.value == orig.view_type }
                    ?: ItemType.NONE,
                    title = orig.title, description = orig.description,
                    latitude = orig.latitude,
                    longitude = orig.longitude,
                    place = orig.place,
                    category = extractFirstAttrValueString(orig.attributes, AttributeType.TAG),
                    email = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_EMAIL),
                    phone = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_PHONE),
                    photos = extractImages(orig.attributes),
                    attachments = extractAttachments(orig.attributes),
                    paymentInfo = extractPaymentFromValue(orig.attributes),
                    smsInfo = extractSmsInfoFromValue(orig.attributes),
                    creator = orig.creator,
                    id = orig.id,
                    sellStatus = extractSellStatusFromValue(orig.attributes),
                    approved_at = orig.approved_at,
                    subtitle = orig.subtitle
            )
        }

        /**
         * Only the first attribute with the given code counts, so later duplicates are ignored. It
         * returns null when the list is null, nothing matches, or the matched value is null.
         */
        private fun extractFirstAttrValueString(attrs: List<AttrEditor>?, type: AttributeType) = attrs?.firstOrNull { it.attribute_type == type.value }?.value

        /**
         * fromJson is called only when a matching attribute with a non-null value exists;
         * otherwise the result is null.
         */
        private fun extractSmsInfoFromValue(attrs: List<AttrEditor>?): SMSInfo? = attrs?.firstOrNull { it.attribute_type == AttributeType.SMS_PAYMENT.value }?.value?.let { SMSInfo.fromJson(it) }

        private fun extractPaymentFromValue(attrs: List<AttrEditor>?): PaymentInfo? = attrs?.firstOrNull { it.attribute_type == AttributeType.QR_CODE.value }?.value?.let { PaymentInfo.fromJson(it) }

        private fun extractImages(attrs: List<AttrEditor>?): List<AttachmentBase64> =
                extract(attrs, listOf(AttributeType.ONLINE_IMAGE, AttributeType.SLIDER_IMAGE))

        private fun extractAttachments(attrs: List<AttrEditor>?): List<AttachmentBase64> =
                extract(attrs, listOf(AttributeType.ATTACHMENT_PDF))

        /**
         * Every matching attribute is kept, in list order, and data stays null because the server
         * gives only a name and url. A null list yields an empty list.
         */
        private fun extract(attrs: List<AttrEditor>?, types: List<AttributeType>): List<AttachmentBase64> {
            val typesValues = types.map { it.value }
            return attrs?.filter { typesValues.contains(it.attribute_type) }?.map {
                AttachmentBase64(id = it.id,
                        name = it.file?.name,
                        data = null,
                        url = it.file?.url)
            } ?: emptyList()
        }

        /**
         * The value must parse as an Int and equal some SellStatus.value; "abc" or an unknown
         * number both give null.
         */
        private fun extractSellStatusFromValue(attrs: List<AttrEditor>?): SellStatus? = attrs?.firstOrNull { it.attribute_type == AttributeType.SELL_STATUS.value }?.value?.toIntOrNull()?.let {
            SellStatus.values().firstOrNull { sellS -> sellS.value == it }
        }


        /**
         * The checks run in order, so a missing or blank approved_at wins over any sell status.
         * For example, an item with approved_at "" and SOLD gets "NEPUBLIKOVÁNO". The lazy value
         * is built only on branches that use it.
         */
        fun getPublishStateString(item: EditorItem?): String {
            val published = lazy { "PUBLIKOVÁNO" }
            return when {
                item == null -> "Neznámý stav"
                item.approved_at.isNullOrBlank() -> ("NEPUBLIKOVÁNO")
                // AVAILABLE maps to the "K dispozici" text and SOLD to "Ukončeno". Types outside
                // the three listed ones get null, so the generic
                // published label is used.
                item.sellStatus == SellStatus.AVAILABLE -> getAvailableForType(item.type)
                    ?: published.value
                item.sellStatus == SellStatus.SOLD -> getSoldForType(item.type) ?: published.value
                else -> {
                    published.value
                }
            }
        }

        /**
         * Gives the same label for the three listed types and null for any other type, including a
         * null argument.
         */
        fun getSoldForType(itemType: ItemType?): String? {
            return when (itemType) {
                ItemType.NABIDKA -> return "Ukončeno"
                ItemType.POPTAVKA -> return "Ukončeno"
                ItemType.DOBROVOLNICTVI -> return "Ukončeno"
                else -> null
            }
        }

        fun getAvailableForType(itemType: ItemType?): String? {
            return when (itemType) {
                ItemType.NABIDKA -> return "K dispozici"
                ItemType.POPTAVKA -> return "K dispozici"
                ItemType.DOBROVOLNICTVI -> return "K dispozici"
                else -> null
            }
        }
    }



    /**
     * Attributes are appended in a fixed order: photos, attachments, tag, email, phone, QR
     * payment, SMS payment, sell status. The item's own id is not sent.
     */
    fun toEditorItemRequestContainer(oneSignalId: String): EditorItemRequestContainer {
        val normalAttr = mutableListOf<AttrEditor>()

        photos.forEachIndexed { i, photo ->
            // 1. Pokud některá fotka nemá jméno, pojmenuj ji automaticky Obrázek č. i+1
            val name = if (photo.name?.isNotBlank() == true) photo.name else "Obrázek č.${i + 1}"
            normalAttr += AttrEditor(id = photo.id, value = name, attribute_type = AttributeType.ONLINE_IMAGE.value,
                    file = FileObj(name = name, url = photo.url, data = photo.data))
        }
        attachments.forEachIndexed { i, attachment ->
            val name = if (attachment.name?.isNotBlank() == true) attachment.name else "Příloha č.${i + 1}"
            normalAttr += AttrEditor(id = attachment.id, value = name, attribute_type = AttributeType.ATTACHMENT_PDF.value,
                    file = FileObj(name = name, url = attachment.url, data = attachment.data))
        }
        // Null or blank fields add no attribute, so clearing the email in the editor sends no
        // CONTACT_EMAIL entry at all.
        if (!category.isNullOrBlank()) normalAttr += AttrEditor(value = category, attribute_type = AttributeType.TAG.value)
        if (!email.isNullOrBlank()) normalAttr += AttrEditor(value = email, attribute_type = AttributeType.CONTACT_EMAIL.value,
                text = email)
        if (!phone.isNullOrBlank()) normalAttr += AttrEditor(value = phone, attribute_type = AttributeType.CONTACT_PHONE.value,
                text = phone)

        // If toJson returns null, no QR_CODE attribute is added.
        paymentInfo?.toJson()?.let {
            normalAttr += AttrEditor(value = it, attribute_type = AttributeType.QR_CODE.value)
        }

        smsInfo?.toJson()?.let {
            normalAttr += AttrEditor(value = it, attribute_type = AttributeType.SMS_PAYMENT.value)
        }

        sellStatus?.let {
            // The status is written as its decimal Int value, which is the form
            // extractSellStatusFromValue parses back.
            normalAttr += AttrEditor(value = it.value.toString(), attribute_type = AttributeType.SELL_STATUS.value)
        }

        // creator is set to the passed oneSignalId rather than this item's creator field. endDate,
        // approved_at and subtitle are not copied into the request.
        val admitEditorItem = EditorItemWithAttributes(title = title,
                description = description,
                latitude = latitude,
                longitude = longitude,
                place = place,
                creator = oneSignalId,
                view_type = type.value,
                attributes = normalAttr
        )

        return EditorItemRequestContainer(admitEditorItem)
    }
}
