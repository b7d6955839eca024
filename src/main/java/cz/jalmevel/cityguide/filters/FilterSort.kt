package cz.jalmevel.cityguide.filters

/**
 * Order of the filters in a tree.
 */
enum class FilterSort {
    /** By the options' sort index. */
    SORT_INDEX
}
