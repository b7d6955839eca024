/*
 * This extends SectionBrief, so Room also loads the Item rows whose itemSection matches the guid,
 * as ItemFull objects.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item
import java.io.Serializable

class SectionFull : SectionBrief(), Serializable {
    @Relation(parentColumn = "guid", entityColumn = "itemSection", entity = Item::class)
    var items: List<ItemFull> = emptyList()

    companion object {
        // Items are not carried over, so the result starts with an empty items list until it is
        // filled.
        fun fromBrief(s: SectionBrief): SectionFull {
            val sc = SectionFull()
            sc.guid = s.guid
            sc.updateFrom(s)
            sc.controls = s.controls
            return sc
        }
    }
}
