/*
 * TikXml model of the rows of a preparator document, grouped by table. Two helpers read these rows
 * in memory without the database. extractItemsFull joins each item to its attributes, dates and
 * contacts by their foreign-key guids. extractAttrs filters the attributes by type.
 */
package cz.jalmevel.cityguide.preparator

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.model.Content

/**
 * The `<entities>` element of a preparator document: its children are the rows to store, each an
 * element named after its table (`<Item .../>`, `<Section .../>`, ...), in any order.
 */
@Xml(name = "entities")
@JvmSuppressWildcards
class Entities {
    /**
     * Each list stays null when the document has no element of that name; both helpers treat null
     * as empty.
     */
    @Element(name = "Item") var item: List<Item>? = null
    @Element(name = "Section") var section: List<Section>? = null
    @Element(name = "Attribute") var attribute: List<Attribute>? = null
    @Element(name = "Control") var control: List<Control>? = null
    @Element(name = "Option") var option: List<Option>? = null
    @Element(name = "Date") var date: List<Date>? = null
    @Element(name = "ContactCard") var contactCard: List<ContactCard>? = null
    @Element(name = "Contact") var contact: List<Contact>? = null
    /**
     * A single Content element, not a list like the fields above.
     */
    @Element(name = "Content") var content: Content? = null

    /**
     * The items as ItemFull, each with the attributes, dates and contacts of this document that
     * point at it (as the database relations would join them); the parent section is not set.
     */
    fun extractItemsFull(): List<ItemFull> {
        // Grouping once up front turns each item's lookup into a map get instead of a scan. Rows
        // whose foreign key is null fall under the null key and never match an item.
        val attrsByItem = attribute.orEmpty().groupBy { it.attributeItem }
        val datesByItem = date.orEmpty().groupBy { it.dateItem }
        val contactsByCard = contact.orEmpty().groupBy { it.contactContactCard }
        // Item order follows the document; an empty or missing item list gives an empty result.
        return item.orEmpty().map { source ->
            ItemFull().apply {
                guid = source.guid
                updateFrom(source)
                attributes = attrsByItem[source.guid].orEmpty()
                dates = datesByItem[source.guid].orEmpty()
                // Contacts reach an item only through its card: the item's itemContactCard must
                // equal their contactContactCard. An item without a card, or with a card that has
                // no contacts here, gets an empty list.
                contacts = source.itemContactCard?.let { contactsByCard[it] }.orEmpty()
            }
        }
    }

    /**
     * The attributes of this document with one of the given types, in document order.
     */
    fun extractAttrs(vararg types: AttributeType): List<Attribute> {
        // The types are turned into their stored Int values first. Passing no types matches
        // nothing, and attributes with a null type never match.
        val values = types.map { it.value }
        return attribute.orEmpty().filter { it.type in values }
    }
}
