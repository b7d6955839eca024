/*
 * Room row and TikXml element for one time range of an item. The class name shadows
 * java.util.Date, so its fields spell that type out in full. updateFrom merges a newer copy with
 * the same guid.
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
 * A time range of an item (an event date), read from the `<Date>` elements; dateItem is the guid
 * of the owning item.
 */
@Entity
@Xml(name = "Date")
class Date @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var endDate: java.util.Date? = null,
        @Attribute var dateItem: Long? = null,
        @Attribute var startDate: java.util.Date? = null
) : Serializable, IUpdatable<Date> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * The primary key, used by IUpdatable to match copies.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Date) {
        // Each bound is copied on its own. A copy with only startDate moves the start and keeps
        // the stored endDate.
        if (new.endDate != null) endDate = new.endDate
        if (new.dateItem != null) dateItem = new.dateItem
        if (new.startDate != null) startDate = new.startDate
    }
}
