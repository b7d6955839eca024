package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * An error body of the services API; message is shown to the user.
 */
data class EtError(
    @Json(name = "message") val message: String? = null
)
