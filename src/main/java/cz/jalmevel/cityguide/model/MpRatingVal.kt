/*
 * Moshi-mapped rating with a description, an integer rating type and a double value.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpRatingVal(
    @Json(name = "description") var description: String?,
    @Json(name = "ratingType") var ratingType: Int?,
    @Json(name = "value") var value: Double?
)
