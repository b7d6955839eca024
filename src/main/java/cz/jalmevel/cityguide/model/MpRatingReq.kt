/*
 * Moshi-mapped request pairing an id with a nested rating value.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpRatingReq(
    @Json(name = "id") var id: Long?,
    @Json(name = "rating") var rating: MpRatingVal?
)
