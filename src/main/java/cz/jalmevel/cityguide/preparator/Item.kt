/*
 * Holds one guide item that is both a Room table row and an XML `Item` element whose attributes
 * map one-to-one onto its properties, with string attributes passed through
 * HtmlEscapeStringConverter while parsing. `guid` is the table's primary key and also the key
 * exposed through IUpdatable. `updateFrom` merges a newer copy into an existing one field by
 * field, so a partial record can refresh a stored item without wiping the values it leaves out.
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
import java.util.Date

@Entity
@Xml(name = "Item")
open class Item @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var iconId: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var iconUrl: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var searchText: String? = null,
        @Attribute var hidden: Boolean? = null,
        @Attribute var sortIndex: Int? = null,
        @Attribute var type: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var time: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var title: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var titleNormalized: String? = null,
        @Attribute var itemSection: Long? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var url: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var subtitle: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var place: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var text: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var textHtml: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var textBlocks: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var tags: String? = null,
        @Attribute var latitude: Float? = null,
        @Attribute var longitude: Float? = null,
        @Attribute var releaseDate: Date? = null,
        @Attribute var startDate: Date? = null,
        @Attribute var endDate: Date? = null,
        @Attribute var thumbnailPath: StringPath? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var thumbnailUrl: String? = null,
        @Attribute var itemContactCard: Long? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var color: String? = null
) : Serializable, IUpdatable<Item> {

    // Item without a guid (-1) and with all other attributes unset
    constructor() : this(-1L)

    // The same value as the primary key, so updates are matched on the stored row's own id.
    override val updatableGuid: Long
        get() = guid

    // Copies every field except `guid` whose new value is non-null and leaves the rest untouched;
    // e.g. stored title "A" and subtitle "B" merged with new title "C" and subtitle null gives
    // title "C" and subtitle "B". A field can therefore never be cleared to null through this
    // method.
    override fun updateFrom(new: Item) {
        if (new.iconId != null) iconId = new.iconId
        if (new.iconUrl != null) iconUrl = new.iconUrl
        if (new.searchText != null) searchText = new.searchText
        // Only null counts as absent here, so a new `false` does overwrite a stored `true`.
        if (new.hidden != null) hidden = new.hidden
        if (new.sortIndex != null) sortIndex = new.sortIndex
        if (new.type != null) type = new.type
        if (new.time != null) time = new.time
        if (new.title != null) title = new.title
        if (new.titleNormalized != null) titleNormalized = new.titleNormalized
        if (new.itemSection != null) itemSection = new.itemSection
        if (new.url != null) url = new.url
        if (new.subtitle != null) subtitle = new.subtitle
        if (new.place != null) place = new.place
        if (new.text != null) text = new.text
        if (new.textHtml != null) textHtml = new.textHtml
        if (new.textBlocks != null) textBlocks = new.textBlocks
        if (new.tags != null) tags = new.tags
        // Latitude and longitude are merged separately, so a new copy carrying only one of them
        // keeps the other coordinate from the stored item.
        if (new.latitude != null) latitude = new.latitude
        if (new.longitude != null) longitude = new.longitude
        if (new.releaseDate != null) releaseDate = new.releaseDate
        if (new.startDate != null) startDate = new.startDate
        if (new.endDate != null) endDate = new.endDate
        if (new.thumbnailPath != null) thumbnailPath = new.thumbnailPath
        if (new.thumbnailUrl != null) thumbnailUrl = new.thumbnailUrl
        if (new.itemContactCard != null) itemContactCard = new.itemContactCard
        // The last of the optional fields; a property added to the constructor is not merged
        // unless a line for it is added here.
        if (new.color != null) color = new.color
    }
}
