/*
 * Room loads this Section together with each Control row whose controlSection equals its guid, as
 * ControlFull objects.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Section
import java.io.Serializable

open class SectionBrief : Section(), Serializable {
    @Relation(parentColumn = "guid", entityColumn = "controlSection", entity = Control::class)
    var controls: List<ControlFull> = emptyList()

    fun clone_2(): SectionBrief {
        val sc = SectionBrief()
        sc.guid = this.guid
        sc.updateFrom(this)
        // The copy holds the same list instance rather than a new list.
        sc.controls = this.controls
        return sc
    }
}
