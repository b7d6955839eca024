/*
 * Serializable wrapper sending one item with attributes under the key item.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

data class EditorItemRequestContainer (
    @Json(name = "item")
    val item: EditorItemWithAttributes?
) : Serializable
