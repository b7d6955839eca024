/*
 * Room row and TikXml element for a contact card. It carries only its guid, which items and
 * contacts both point at.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.model.IUpdatable
import java.io.Serializable

/**
 * Groups contacts: items point at a card through itemContactCard, contacts through
 * contactContactCard. Read from the `<ContactCard>` elements.
 */
@Entity
@Xml(name = "ContactCard")
class ContactCard @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long
) : Serializable, IUpdatable<ContactCard> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * Pairs the card with a newer copy by its primary key. Since updateFrom copies nothing,
     * updating an existing card leaves its row as it is.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * A card has no fields besides its guid, so there is nothing to copy.
     */
    override fun updateFrom(new: ContactCard) {
    }
}
