package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One review of a rated place: its text, stars and when it was written.
 */
data class RatingComment(
    @Json(name = "description") val description: String? = null,
    @Json(name = "rating") val rating: Int? = null,
    @Json(name = "created_at") val createdAt: Date? = null
) {
    /**
     * The creation date as shown under the review, e.g. "3. 5. 2021"; empty without a date.
     */
    val createdAtText: String
        get() = createdAt?.let { SimpleDateFormat("d. M. yyyy", Locale("cs")).format(it) } ?: ""
}
