/*
 * Names one group of push categories; groupName may be null, but the category list may not.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

data class PushCategoryGroup(@Json(name = "groupName")
                             val groupName: String?,
                             @Json(name = "pushCategories")
                             val pushCategories: List<Category>)
