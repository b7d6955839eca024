/*
 * Room entity and TikXml element for one item attribute, with its text-like fields read through
 * HtmlEscapeStringConverter. Room and TikXml use the no-argument constructor, because @Ignore
 * keeps Room away from the primary one. As an IUpdatable it exposes guid as updatableGuid and
 * merges a newer copy in place through updateFrom.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter
import cz.jalmevel.et_importer.data.model.IUpdatable
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A typed value of an item (see AttributeType), read from the `<Attribute>` elements;
 * attributeItem is the guid of the owning item.
 */
@Entity
@Xml(name = "Attribute")
class Attribute @Ignore constructor(
        @PrimaryKey @XmlAttribute var guid: Long,
        @XmlAttribute var path: StringPath? = null,
        @XmlAttribute var attributeItem: Long? = null,
        @XmlAttribute var sortIndex: Int? = null,
        @XmlAttribute(converter = HtmlEscapeStringConverter::class) var text: String? = null,
        @XmlAttribute(converter = HtmlEscapeStringConverter::class) var textBlocks: String? = null,
        @XmlAttribute(converter = HtmlEscapeStringConverter::class) var textHtml: String? = null,
        @XmlAttribute var type: Int? = null,
        @XmlAttribute(converter = HtmlEscapeStringConverter::class) var value: String? = null,
        @XmlAttribute(converter = HtmlEscapeStringConverter::class) var url: String? = null
) : Serializable, IUpdatable<Attribute> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * Returns guid itself, so the update key and the primary key cannot differ.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Attribute) {
        // Example: merging new with text "B" and value null into an attribute with text "A" and
        // value "V" leaves text "B" and value "V". A field can never be cleared back to null this
        // way.
        if (new.path != null) path = new.path
        if (new.attributeItem != null) attributeItem = new.attributeItem
        if (new.sortIndex != null) sortIndex = new.sortIndex
        if (new.text != null) text = new.text
        if (new.textBlocks != null) textBlocks = new.textBlocks
        if (new.textHtml != null) textHtml = new.textHtml
        if (new.type != null) type = new.type
        if (new.value != null) value = new.value
        if (new.url != null) url = new.url
    }
}
