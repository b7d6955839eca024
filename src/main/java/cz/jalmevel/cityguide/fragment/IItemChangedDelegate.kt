/*
 * One-method callback; the saved item arrives as MPItem and may be null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItem

/**
 * Parent of an item editor that is told about the item saved there, instead of the editor going
 * back.
 */
interface IItemChangedDelegate {
    fun changed(item: MPItem?)
}
