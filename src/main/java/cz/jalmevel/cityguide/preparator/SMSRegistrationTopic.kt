/*
 * Holds one SMS registration topic that Moshi decodes from JSON.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class SMSRegistrationTopic(
    @Json(name = "created_at")
    val createdAt: String?,
    @Json(name = "description")
    val description: String?,
    @Json(name = "enabled")
    val enabled: Boolean?,
    @Json(name = "id")
    val id: Int?,
    @Json(name = "messages_topics_count")
    val messagesTopicsCount: Int?,
    @Json(name = "name")
    val name: String?,
    @Json(name = "updated_at")
    val updatedAt: String?,
    @Json(name = "users_topics_count")
    val usersTopicsCount: Int?
)
