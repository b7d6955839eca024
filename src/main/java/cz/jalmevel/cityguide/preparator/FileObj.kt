/*
 * Serializable JSON model whose four optional fields map to keys of the same name and default to
 * null.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

data class FileObj(
    @Json(name = "attributeId") val attributeId: Int? = null,
    @Json(name = "url") val url: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "data") val data: String? = null
) : Serializable
