/*
 * Moshi model of the editor API's error fields. It is open so response types can add their own
 * fields.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * Error fields of the editor API, sent in a 2xx body; errorCode is null on success (a delete
 * answers errorCode 200 when it succeeded).
 */
open class EditorErrorResponse {
    @Json(name = "errorCode") var errorCode: Int? = null
    @Json(name = "message") var message: String? = null
}
