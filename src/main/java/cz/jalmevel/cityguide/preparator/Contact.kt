/*
 * Room row and TikXml element for one contact line. IUpdatable lets a stored row take the set
 * fields of a newer copy with the same guid through updateFrom. A partial record therefore
 * overwrites only what it carries.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Xml
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter
import cz.jalmevel.et_importer.data.model.IUpdatable
import java.io.Serializable

/**
 * A contact line of a contact card: type 1 phone, 2 e-mail, 3 web. Read from the `<Contact>`
 * elements; contactContactCard is the guid of the card, which items name in itemContactCard.
 */
@Entity
@Xml(name = "Contact")
class Contact @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var type: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var value: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var title: String? = null,
        @Attribute var contactContactCard: Long? = null
) : Serializable, IUpdatable<Contact> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * The key by which IUpdatable pairs this row with its newer copy; it is the primary key
     * itself.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Contact) {
        // A null field in new means not sent, not cleared, so updateFrom can never reset a value
        // to null. For example, a copy with only title set changes title alone.
        if (new.type != null) type = new.type
        if (new.value != null) value = new.value
        if (new.title != null) title = new.title
        // A copy with a contactContactCard moves the contact to that card; without one, the
        // contact stays on its old card.
        if (new.contactContactCard != null) contactContactCard = new.contactContactCard
    }
}
