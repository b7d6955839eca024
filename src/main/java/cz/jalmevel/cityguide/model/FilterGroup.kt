package cz.jalmevel.cityguide.model

/**
 * A named group of filter values, stored as JSON by TypeConvertors.
 */
data class FilterGroup(val name: String? = null, val filters: List<String> = emptyList())
