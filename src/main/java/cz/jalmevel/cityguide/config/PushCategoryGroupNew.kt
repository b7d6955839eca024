/*
 * Describes a push category group as above, plus two flags, expandable and groupWithCheck.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

/**
 * Both flags default to false when not given.
 */
data class PushCategoryGroupNew(
    @Json(name = "groupName")
    val groupName: String?,
    @Json(name = "pushCategories")
    val pushCategories: List<Category>,
    @Json(name = "expandable")
    val expandable: Boolean = false,
    @Json(name = "groupWithCheck")
    val groupWithCheck: Boolean = false
)
