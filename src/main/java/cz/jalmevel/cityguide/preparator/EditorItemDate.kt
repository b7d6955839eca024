/*
 * Moshi-mapped start and end dates, kept as nullable strings without parsing.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class EditorItemDate(

    @Json(name = "end_date")
    var endDate: String? = null,

    @Json(name = "start_date")
    var startDate: String? = null
)
