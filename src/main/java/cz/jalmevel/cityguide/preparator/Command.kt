package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Xml

/**
 * The Command table of the database. The import's `<commands>` are run by CommandsTypeAdapter
 * and not stored, so the table holds only a key.
 */
@Entity
@Xml(name = "Command")
class Command @Ignore constructor(
        @PrimaryKey @Attribute var guid: Long
) {
    // Row without a guid (-1), as TikXml and Room build it
    constructor() : this(-1L)
}
