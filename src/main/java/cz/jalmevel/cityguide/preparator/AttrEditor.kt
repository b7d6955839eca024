/*
 * Holds one attribute as Moshi reads it from JSON and converts it into a database Attribute. Every
 * field may be absent. A nested file object with a non-blank name or url takes precedence over the
 * plain text and url fields.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

data class AttrEditor(
        @Json(name = "id") val id: Int? = null,

        @Json(name = "path") val path: String? = null,

        @Json(name = "text") val text: String? = null,

        @Json(name = "url") val url: String? = null,

        @Json(name = "value") val value: String? = null,

        @Json(name = "attribute_type") val attribute_type: Int? = null
    ,

        @Json(name = "file") val file: FileObj? = null
): Serializable {

    fun toAttribute(): Attribute
    {
        // A missing id becomes -2.
        val attr = Attribute(id?.toLong() ?: -2)
        attr.text   = if (file?.name.isNullOrBlank()) text else file?.name
        attr.value  = value
        // Online images are stored as slider images. Any other type, including null, passes
        // through unchanged.
        attr.type   = if (attribute_type == AttributeType.ONLINE_IMAGE.value) AttributeType.SLIDER_IMAGE.value else attribute_type
        attr.path   = path?.let { StringPath(it) }

        attr.url    = if (file?.url.isNullOrBlank()) url else file?.url

        return attr
    }
}
