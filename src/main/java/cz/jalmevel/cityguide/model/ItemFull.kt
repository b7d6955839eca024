/*
 * Room relation wrapper around Item. Querying it loads the item row and fills the lists and the
 * parent section from other tables. The two @Ignore fields exist in memory only and are never
 * stored.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Ignore
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.utils.EditorItem
import java.io.Serializable

/**
 * An item with what hangs on it: its attributes and dates (by attributeItem/dateItem), the
 * contacts of its contact card (by itemContactCard) and its parent section (by itemSection).
 */
class ItemFull : Item(), Serializable {
    @Relation(parentColumn = "guid", entityColumn = "attributeItem", entity = Attribute::class)
    var attributes: List<Attribute> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "dateItem", entity = Date::class)
    var dates: List<Date> = emptyList()

    /**
     * Joined on the contact card, not on the item guid, so items sharing a card get the same
     * contacts.
     */
    @Relation(parentColumn = "itemContactCard", entityColumn = "contactContactCard", entity = Contact::class)
    var contacts: List<Contact> = emptyList()

    /**
     * To-one relation: the section whose guid equals itemSection, or null when none exists.
     */
    @Relation(parentColumn = "itemSection", entityColumn = "guid", entity = Section::class)
    var parentSectionBrief: SectionBrief? = null

    /**
     * The editor item this one was built from (online editor listings only).
     */
    @Ignore
    var originaEditorItem: EditorItem? = null

    /**
     * Distance from the user in metres, set by the distance sort.
     */
    @Ignore
    var distance: Float = Float.MAX_VALUE
}
