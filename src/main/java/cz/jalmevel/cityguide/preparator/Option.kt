/*
 * Room row and TikXml element for one option of a control. It holds a display name, icons, a sort
 * index, separate predicate strings for iOS and Android, and its owning control's guid. updateFrom
 * merges a newer copy with the same guid, skipping fields the copy leaves null.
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
 * One choice of a control (a filter, a sort or a map style, see OptionType), read from the
 * `<Option>` elements; optionControl is the guid of the owning control.
 */
@Entity
@Xml(name = "Option")
class Option @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var sortIndex: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var iosPredicate: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var androidPredicate: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var value: String? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var name: String? = null,
        @Attribute var type: Int? = null,
        @Attribute var path: StringPath? = null,
        @Attribute var iconId: Int? = null,
        @Attribute(converter = HtmlEscapeStringConverter::class) var iconUrl: String? = null,
        @Attribute var optionControl: Long? = null
) : Serializable, IUpdatable<Option> {

    // Row without a guid (-1) and with all other fields unset, as TikXml and Room build it
    constructor() : this(-1L)

    /**
     * The primary key, which IUpdatable uses to pair the option with its copy.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * Copies the non-null fields of new; guid stays.
     */
    override fun updateFrom(new: Option) {
        // Null fields of new count as not sent, so none can be cleared here. For example, a copy
        // with only sortIndex 3 moves the option and keeps its name, predicates and icon.
        if (new.sortIndex != null) sortIndex = new.sortIndex
        if (new.iosPredicate != null) iosPredicate = new.iosPredicate
        // The two platform predicates are copied independently, so a copy may change
        // androidPredicate while iosPredicate stays as stored.
        if (new.androidPredicate != null) androidPredicate = new.androidPredicate
        if (new.value != null) value = new.value
        if (new.name != null) name = new.name
        if (new.type != null) type = new.type
        if (new.path != null) path = new.path
        if (new.iconId != null) iconId = new.iconId
        // iconId and iconUrl are also independent, so setting one keeps the other.
        if (new.iconUrl != null) iconUrl = new.iconUrl
        // A non-null optionControl moves the option under that control.
        if (new.optionControl != null) optionControl = new.optionControl
    }
}
