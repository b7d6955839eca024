/*
 * Moshi-mapped report body that carries only a nullable description.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpReportVal(
    @Json(name = "description") var description: String?
)
