/*
 * Carries a response's comment threads and extends MpErrorResponse.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpCommentsRes(
    @Json(name = "commentThreads") var commentThreads: List<CommentThread>?,
    @Json(name = "serviceUrl") var serviceUrl: Any?
) : MpErrorResponse()
