/*
 * Room row and TikXml element for one control. The class is open, so other types can extend it.
 * updateFrom merges a newer copy with the same guid field by field.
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
 * A feature switched on in a section's list or map (see ControlType), read from the `<Control>`
 * elements; controlSection is the guid of the owning section.
 */
@Entity
@Xml(name = "Control")
open class Control @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var type: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var value: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var url: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var iconUrl: String? = null,
        @Attribute var controlSection: Long? = null
) : Serializable, IUpdatable<Control> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * The primary key doubles as the key IUpdatable matches copies on.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Control) {
        // Null fields of new are skipped, so a partial copy keeps the stored values. For example,
        // a copy with only url set changes url and leaves type, value, iconUrl and controlSection.
        if (new.type != null) type = new.type
        if (new.value != null) value = new.value
        if (new.url != null) url = new.url
        if (new.iconUrl != null) iconUrl = new.iconUrl
        // A copy with a controlSection moves the control under that section; without one, it stays
        // where it was.
        if (new.controlSection != null) controlSection = new.controlSection
    }
}
