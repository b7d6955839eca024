/*
 * Editor reply with a nullable item list, extending EditorErrorResponse.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class EditorItemResponse (
    @Json(name = "items")
    val items: List<EditorItemWithAttributes>? = null
) : EditorErrorResponse()
