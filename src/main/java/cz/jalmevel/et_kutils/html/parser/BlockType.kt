/*
 * Enumerates the kinds of output blocks, each name serving both as its Moshi JSON name and as its
 * rawValue; list and table structure is expressed as flat start/end entries rather than nesting.
 */
package cz.jalmevel.et_kutils.html.parser

import com.squareup.moshi.Json

enum class BlockType(val rawValue: String) {
    @Json(name = "paragraph") paragraph("paragraph"),
    @Json(name = "header") headers("header"),
    @Json(name = "image") image("image"),
    @Json(name = "space") space("space"),
    @Json(name = "horizontal_line") horizontalLine("horizontal_line"),
    @Json(name = "unordered_list_start") unorderedListStart("unordered_list_start"),
    @Json(name = "unordered_list_end") unorderedListEnd("unordered_list_end"),
    @Json(name = "ordered_list_start") orderedListStart("ordered_list_start"),
    @Json(name = "ordered_list_end") orderedListEnd("ordered_list_end"),
    @Json(name = "list_item") listItem("list_item"),
    @Json(name = "table_start") tableStart("table_start"),
    @Json(name = "table_end") tableEnd("table_end"),
    @Json(name = "row_start") rowStart("row_start"),
    @Json(name = "row_end") rowEnd("row_end"),
    @Json(name = "table_header") tableHeader("table_header"),
    @Json(name = "table_cell") tableCell("table_cell"),
    @Json(name = "custom") custom("custom");

    companion object {
        /**
         * Looks up by rawValue with a case-sensitive linear scan, so BlockType("space") gives
         * space while BlockType("Space") gives null.
         */
        operator fun invoke(rawValue: String): BlockType? = values().firstOrNull { it.rawValue == rawValue }
    }
}
