/*
 * Moshi maps a JSON object onto these properties. Each one is nullable, so a missing key becomes
 * null, and the items list may itself contain null entries.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MplaList (

  @Json(name = "created"     ) var created     : String?,
  @Json(name = "id"          ) var id          : String?,
  @Json(name = "items"       ) var items       : List<MplaItem?>?,
  @Json(name = "message"     ) var message     : String?,
  @Json(name = "place"       ) var place       : String?,
  @Json(name = "plate"       ) var plate       : String?,
  @Json(name = "redirectUrl" ) var redirectUrl : String?

)
