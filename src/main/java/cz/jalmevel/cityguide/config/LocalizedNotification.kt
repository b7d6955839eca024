/*
 * Holds one notification setting read from JSON by Moshi: its categories, a list of integer days,
 * location strings and an optional name.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

/**
 * Only name is nullable; dayRange is kept as given, with no check on its length or order.
 */
data class LocalizedNotification(@Json(name = "categories")
                                 val categories: List<Category>,
                                 @Json(name = "dayRange")
                                 val dayRange: List<Int>,
                                 @Json(name = "locations")
                                 val locations: List<String>,
                                 @Json(name = "name")
                                 val name: String?)
