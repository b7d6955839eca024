/*
 * Moshi-mapped item with string prices, a from/to Date range, flags, an index, a label and a
 * message.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

import java.util.Date

/**
 * Moshi has no built-in adapter for java.util.Date, so one must be registered to read from and to.
 */
data class MplaItem(
    @Json(name = "computedPrice") var computedPrice: String?,
    @Json(name = "currency") var currency: String?,
    @Json(name = "from") var from: Date?,
    @Json(name = "important") var important: Boolean?,
    @Json(name = "index") var index: Int?,
    @Json(name = "label") var label: String?,
    @Json(name = "message") var message: String?,
    @Json(name = "preselect") var preselect: Boolean?,
    @Json(name = "price") var price: String?,
    @Json(name = "to") var to: Date?
)
