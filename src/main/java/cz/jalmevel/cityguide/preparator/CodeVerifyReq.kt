/*
 * Moshi request body pairing a phone number with a verification code.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class CodeVerifyReq(
    @Json(name = "phone") val phone: String?,
    @Json(name = "code") val code: String?
)
