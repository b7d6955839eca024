/*
 * Moshi-mapped request pairing an id with a report body.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpReportReq(
    @Json(name = "id") var id: Long?,
    @Json(name = "reporting") var rating: MpReportVal?
)
