/*
 * Wraps the list that Moshi decodes from the JSON object's topics key.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class SMSRegistrationTopics(
    @Json(name = "topics")
    val topics: List<SMSRegistrationTopic>?
) : SMSRegistrationError()
