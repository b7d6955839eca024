/*
 * Moshi maps the embed flag, the handle and the link from JSON; any of them may be null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class PermissionLinkRes (

  @Json(name = "embed"        ) var embed        : Boolean?,
  @Json(name = "handle"       ) var handle       : String?,
  @Json(name = "link"         ) var link         : String?

)
