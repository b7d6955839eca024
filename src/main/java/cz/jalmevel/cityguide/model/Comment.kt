/*
 * Holds one comment read from JSON by Moshi, with each property bound to the key named in its
 * @Json annotation.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Every property is nullable, and creator is typed Any?, so it is not read into the Creator class.
 */
data class Comment(@Json(name = "comment_id") var commentId: Long?,
                   @Json(name = "creator") var creator: Any?,
                   @Json(name = "id") var id: Long?,
                   @Json(name = "realeaseDate") var realeaseDate: String?,
                   @Json(name = "realeaseDateUtc") var realeaseDateUtc: String?,
                   @Json(name = "text") var text: String?,
                   @Json(name = "updateDate") var updateDate: String?,
                   @Json(name = "updateDateUtc") var updateDateUtc: String?
)
