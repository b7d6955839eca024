/*
 * Category record read by Moshi; bitIndex is optional and defaults to null.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

data class Category(
    @Json(name = "id") val id: String?,
    @Json(name = "name") val name: String?,
    @Json(name = "bit_index") val bitIndex: Int? = null
) {
}
