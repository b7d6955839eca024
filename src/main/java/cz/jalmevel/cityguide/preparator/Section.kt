/*
 * Room row and TikXml element for one node of the content tree. sectionSection links the node to
 * its parent, and the other fields hold its look and target: icon, colour, title, url and
 * thumbnail. The class is open. updateFrom merges a newer copy with the same guid into the stored
 * row, taking only the fields the copy sets.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Xml
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter
import cz.jalmevel.et_importer.data.model.IUpdatable
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/**
 * A section of the content tree (a list, a header, a map or a dashboard tile), read from the
 * `<Section>` elements of the preparator XML; sectionSection is the guid of the parent section.
 */
@Entity
@Xml(name = "Section")
open class Section @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var iconId: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var color: String? = null,
        @Attribute var sortIndex: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var subtitle: String? = null,
        @Attribute var sectionSection: Long? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var title: String? = null,
        @Attribute var type: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var url: String? = null,
        @Attribute var thumbnailPath: StringPath? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var thumbnailUrl: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var iconUrl: String? = null
) : Serializable, IUpdatable<Section> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * The primary key, used by IUpdatable to pair the section with a newer copy.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Section) {
        // A null field in new counts as not sent, so a partial copy keeps everything it omits. For
        // example, a copy carrying only title changes the title and nothing else.
        if (new.iconId != null) iconId = new.iconId
        if (new.color != null) color = new.color
        if (new.sortIndex != null) sortIndex = new.sortIndex
        if (new.subtitle != null) subtitle = new.subtitle
        // A copy with a sectionSection moves the section under another parent. Sending null here
        // cannot detach it, because null is skipped.
        if (new.sectionSection != null) sectionSection = new.sectionSection
        if (new.title != null) title = new.title
        if (new.type != null) type = new.type
        if (new.url != null) url = new.url
        // thumbnailPath and thumbnailUrl are copied independently, so a copy that sets one keeps
        // the stored other.
        if (new.thumbnailPath != null) thumbnailPath = new.thumbnailPath
        if (new.thumbnailUrl != null) thumbnailUrl = new.thumbnailUrl
        if (new.iconUrl != null) iconUrl = new.iconUrl
    }
}
