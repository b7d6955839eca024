/*
 * Open base class, so response types such as MPItemsResponse inherit these error fields.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Error fields of the marketplace API, sent in a 2xx body; errorCode is null on success.
 */
open class MpErrorResponse {
    @Json(name = "errorCode") var errorCode: Int? = null
    @Json(name = "message") var message: String? = null
}
