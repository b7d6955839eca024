/*
 * A rating summary that Moshi decodes; unlike the other models it is not Parcelable, so it cannot
 * be put into a Bundle as a Parcelable.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class MpRating(
	@Json(name = "currentValue") var currentValue: Double?,
	@Json(name = "ratingType") var ratingType: Int?,
	@Json(name = "serviceUrl") var serviceUrl: String?,
	@Json(name = "voteNumber") var voteNumber: Int?
)
