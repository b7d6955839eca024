/*
 * Moshi-mapped card record in which every field is nullable and validity dates and state stay raw
 * strings.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Only balance100 and limit100 are numeric, as Int, while currency and the limit period and
 * renewal are kept as text.
 */
data class MplaCard(
    @Json(name = "balance100") var balance100: Int?,
    @Json(name = "currency") var currency: String?,
    @Json(name = "limit100") var limit100: Int?,
    @Json(name = "limitPeriod") var limitPeriod: String?,
    @Json(name = "limitRenewal") var limitRenewal: String?,
    @Json(name = "pan") var pan: String?,
    @Json(name = "state") var state: String?,
    @Json(name = "validFrom") var validFrom: String?,
    @Json(name = "validTill") var validTill: String?
)
