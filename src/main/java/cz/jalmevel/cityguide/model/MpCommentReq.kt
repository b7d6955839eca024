package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * A new comment: its text and the item or comment it answers.
 */
data class MpCommentReq(
    @Json(name = "text") val text: String?,
    @Json(name = "parent") val parent: Parent
)
