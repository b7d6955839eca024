/*
 * Example: with roots A (AND), B (OR) and C (OR), an item matching A and C passes, and one
 * matching only B and C fails.
 */
package cz.jalmevel.cityguide.filters

/**
 * How a root combines with the other roots: an item must match every AND root and at least one
 * OR root. NONE is used for synthetic roots that do not filter.
 */
enum class FilterType {
    OR,
    AND,
    NONE
}
