/*
 * Moshi maps a price response here, with the nested list holding the items. Every field may be
 * null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MplaPriceRes (

  @Json(name = "error"      ) var error      : String?,
  @Json(name = "list"       ) var list       : MplaList?,
  @Json(name = "message"    ) var message    : String?,
  @Json(name = "piggyback"  ) var piggyback  : String?

)
