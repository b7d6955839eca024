/*
 * Moshi model of the SMS registration error fields. It is open so response types can extend it.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * Error fields of the SMS registration API, sent in a 2xx body; errorCode is null on success.
 */
open class SMSRegistrationError {
    @Json(name = "errorCode") var errorCode: Int? = null
    @Json(name = "message") var message: String? = null
    /**
     * Extra detail beside message; null when the body lacks it.
     */
    @Json(name = "description") var description: String? = null
}
