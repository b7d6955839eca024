/*
 * A node in a filter tree that holds text, value, icon, type, level, a mutable list of children,
 * and the mutable selected and hidden flags. deepCopy clones a whole tree.
 * getActiveFiltersForSubtree reads those flags two levels down.
 */
package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.Icon

import kotlin.random.Random

data class Filter(
    val text: String,
    val value: String,
    val icon: Icon?,
    val type: FilterType,
    val level: FilterLevel,
    val children: MutableList<Filter> = mutableListOf(),
    var selected: Boolean = false,
    var hidden: Boolean = false
) {
    // Random suffix keeps widget ids of filters with equal values distinct
    val valueLowerCase = value.lowercase(LOCALE)
    /**
     * Properties declared in the body are left out of data-class equals. A deepCopy gets a fresh
     * id, for example "2_park_" plus a new random number.
     */
    val widgetId = "${level.order}_${valueLowerCase}_${Random.nextInt()}"

    fun deepCopy(): Filter {
        return Filter(
            text,
            value,
            this.icon?.let { Icon(url = it.url) },
            type,
            level,
            children.map { it.deepCopy() }.toMutableList(),
            selected,
            hidden
        )
    }

    /**
     * A hidden child skips its branch. A selected child counts itself. Otherwise, its visible
     * selected grandchildren count. Deeper levels are never read.
     */
    fun getActiveFiltersForSubtree(): List<Filter> {
        val result = mutableListOf<Filter>()
        children.forEach { child ->
            when {
                child.hidden -> Unit //do not count into active filters
                child.selected -> result.add(child)
                else -> result.addAll(child.children.filter { !it.hidden && it.selected })
            }
        }
        return result
    }
}
