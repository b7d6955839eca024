/*
 * Holds nullable data and name strings read from JSON by Moshi.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class FeelingImage(@Json(name = "data") var data: String?,
                   @Json(name = "name") var name: String?)
