/*
 * Orders ItemFull values by their dates, and the companion object itself serves as the Comparator.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull

import java.util.Comparator

class DatesComparator {

    companion object : Comparator<ItemFull> {

        override fun compare(a: ItemFull, b: ItemFull): Int {
            return compareDates(a.dates, b.dates)
        }

    }
}
