/*
 * Moshi-mapped, Serializable holder of a guid, average rating and count, each with a default.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

data class Rating (
	@Json(name = "guid")
	var guid: String = "",

	@Json(name = "avgRating")
	var avgRating: Float = 0f,

	@Json(name = "count")
	var count: Int = 0
) : Serializable
