/*
 * Groups one main Comment with the commentReactions list, both nullable.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class CommentThread(@Json(name = "commentReactions") var commentReactions: List<Comment>?,
                         @Json(name = "main") var main: Comment?
           )
