/*
 * Moshi response holding one optional editor item, built on EditorErrorResponse.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class EditorSingleItemResponse(
        @Json(name = "item")
        val item: EditorItemWithAttributes? = null
) : EditorErrorResponse()
