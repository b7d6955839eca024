/*
 * Holds the config's notification section: one localized notification and two lists of push
 * category groups.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

/**
 * Every field defaults to null, so callers must handle each being absent.
 */
data class Notifications(
    @Json(name = "localizedNotification")
    val localizedNotification: LocalizedNotification? = null,

    @Json(name = "pushCategoryGroups")
    val pushCategoryGroups: List<PushCategoryGroup>? = null,

    @Json(name = "pushCategoryGroupsNew")
    val pushCategoryGroupsNew: List<PushCategoryGroupNew>? = null
)
