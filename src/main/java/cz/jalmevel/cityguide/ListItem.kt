package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/**
 * One entry of a list for [ListItemResolver]: either an item, or a section with an optional
 * nested list, each with the section it belongs to (used for its colour).
 */
class ListItem private constructor(
    val item: ItemFull?,
    val section: SectionFull?,
    val subListItems: List<ListItem>?,
    val parentSection: SectionFull?
) {
    /**
     * An item (record) of the section [sectionFull].
     */
    constructor(recordBrief: ItemFull, sectionFull: SectionFull?) :
            this(recordBrief, null, null, sectionFull)

    /**
     * A section shown inside [parentSection].
     */
    constructor(sectionFull: SectionFull, parentSection: SectionFull?) :
            this(null, sectionFull, null, parentSection)

    /**
     * A section shown inside [parentSection], followed by its own nested entries.
     */
    constructor(sectionFull: SectionFull, nestedDataList: List<ListItem>?, parentSection: SectionFull?) :
            this(null, sectionFull, nestedDataList, parentSection)
}
