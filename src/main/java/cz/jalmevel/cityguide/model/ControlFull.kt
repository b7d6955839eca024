/*
 * Room result class extending Control with a one-to-many relation loaded alongside each row.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option
import java.io.Serializable

/**
 * A control with its options (by optionControl).
 */
class ControlFull : Control(), Serializable {
    /**
     * Defaults to an empty list.
     */
    @Relation(parentColumn = "guid", entityColumn = "optionControl", entity = Option::class)
    var options: List<Option> = emptyList()
}
