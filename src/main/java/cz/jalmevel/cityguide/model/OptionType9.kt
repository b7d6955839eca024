/*
 * A Filter subtype keyed by guid, whose url defaults to null.
 */
package cz.jalmevel.cityguide.model

import cz.jalmevel.cityguide.filters.Filter

data class OptionType9(
    val guid: Long,
    val url: String? = null
) : Filter()
