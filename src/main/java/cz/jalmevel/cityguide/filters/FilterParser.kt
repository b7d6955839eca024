/*
 * Turns a flat list of options into a tree of filters up to three levels deep and derives default
 * value sets from that tree. The parse method sorts options by sort index and walks them once,
 * remembering the current first-level and second-level filter. Each second-level option attaches
 * under the current first-level filter, and each third-level option under the current second-level
 * one, so sort order alone decides parenting. The two default helpers re-run the parse and read
 * values from the resulting children.
 */
package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.preparator.Option

object FilterParser {
    /**
     * Parses one option to Filter.
     */
    private fun toFilter(option: Option): Filter {
        // A blank name falls back to the option value; when both are missing, the err call
        // supplies the name.
        val name = if (option.name.isNullOrBlank()) {
            option.value ?: FilterHelper.err("?", "No option name and value")
        } else {
            option.name!!
        }
        val value = option.value ?: FilterHelper.err("?", "No option value")

        val iconUrl = option.iconUrl?.let { Icon(it) }

        // The predicate is matched case-insensitively; null or any other text yields OR.
        val filterType = when (option.iosPredicate?.toLowerCase(LOCALE)) {
            "or" -> FilterType.OR
            "and" -> FilterType.AND
            else -> FilterType.OR
        }

        val filterLevel = when (option.type) {
            OptionType.FIRST_LEVEL_FILTER.value -> FilterLevel.FIRST
            OptionType.SECOND_LEVEL_FILTER.value -> FilterLevel.SECOND
            // Style URL options sit at the same depth as second-level filters.
            OptionType.MAPBOX_STYLE_URL.value -> FilterLevel.SECOND
            OptionType.THIRD_LEVEL_FILTER.value -> FilterLevel.THIRD
            else -> FilterHelper.err(FilterLevel.THIRD, "Invalid OptionType")
        }

        return Filter(name, value, iconUrl, filterType, filterLevel)
    }

    /**
     * Parses options into a tree, ordered by their sort index.
     */
    fun parse(options: List<Option>): List<Filter> {
        val categories = mutableListOf<Filter>()
        var first: Filter? = null
        var second: Filter? = null
        // For example, options sorted as F1, S1, T1, F2 yield [F1 with child S1 with child T1,
        // F2]. A third-level option seen before any second-level one is dropped.
        for (opt in options.sortedBy { it.sortIndex }) {
            if (opt.type == OptionType.FIRST_LEVEL_FILTER.value) {
                first?.run {
                    // Storing the previous first-level filter happens only when a new one starts,
                    // so the last one is still pending after the loop.
                    categories.add(first!!)
                }
                first = toFilter(opt)
            } else if (opt.type == OptionType.SECOND_LEVEL_FILTER.value) {
                val filter = toFilter(opt)
                first?.run {
                    children.add(filter)
                }
                // Remembered even when it had no first-level parent, so later third-level options
                // can still attach to it.
                second = filter
            } else if (opt.type == OptionType.THIRD_LEVEL_FILTER.value) {
                second?.run {
                    children.add(toFilter(opt))
                }
            } else if (opt.type == OptionType.MAPBOX_STYLE_URL.value) {
                // style urls are grouped under a synthetic root when no first level exists
                first = first ?: Filter("Root Mapbox Style", "mapboxStyle", null, FilterType.NONE, FilterLevel.FIRST)
                first.children.add(toFilter(opt))
            }
        }
        // Flushes the pending first-level filter; the contains check keeps it from being listed
        // twice.
        if (first != null && !categories.contains(first)) {
            categories.add(first)
        }
        return categories
    }


    fun allAsDefaults2And3(control: ControlFull, lowercase: Boolean = false): Set<String> {
        val parsed = parse(control.options)
        val twoLevel = parsed.flatMap { it.children }.map { if (lowercase) it.valueLowerCase else it.value }
        val threeLevel = parsed.flatMap { it.children }.flatMap { it.children }.map { if (lowercase) it.valueLowerCase else it.value }
        // Merging into a set collapses values repeated across levels.
        return (twoLevel + threeLevel).toSet()
    }

    /**
     * Returns only the value of the last second level filter.
     */
    fun last2(control: ControlFull, lowercase: Boolean = false): Set<String> {
        val alll = parse(control.options)
        // The last entry is the final second-level child in sort order across all roots, and it
        // may also be a style URL entry.
        val list = alll.flatMap { it.children }.map { if (lowercase) it.valueLowerCase else it.value }
        // Without a second-level filter there is no default.
        return setOfNotNull(list.lastOrNull())
    }
}
