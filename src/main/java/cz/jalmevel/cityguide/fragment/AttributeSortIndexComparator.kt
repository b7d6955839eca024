/*
 * Orders elements by ascending Attribute.sortIndex; any element that is not an Attribute throws
 * ClassCastException on compare.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute

internal class AttributeSortIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Attribute).sortIndex, (b as Attribute).sortIndex)
}
