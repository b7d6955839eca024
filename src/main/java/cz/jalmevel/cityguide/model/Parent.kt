/*
 * Moshi reads comment_id into commentId, along with id; each stays null when absent.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class Parent (

  @Json(name = "comment_id" ) var commentId : Long?,
  @Json(name = "id"         ) var id        : Long?

)
