/*
 * order is the depth from 1 to 3, one more than the ordinal.
 */
package cz.jalmevel.cityguide.filters

/**
 * Level of a filter in the three-level tree: roots, main filters and subfilters.
 */
enum class FilterLevel(val order: Int) {
    FIRST(1),
    SECOND(2),
    THIRD(3)
}
