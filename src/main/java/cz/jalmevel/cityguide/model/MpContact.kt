/*
 * A parcelable contact card that Moshi decodes from JSON; every property is nullable and defaults
 * to null.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MpContact(
	@Json(name = "description") var description: String? = null,
	@Json(name = "emails") var emails: List<String>? = null,
	@Json(name = "iconUrl") var iconUrl: String? = null,
	@Json(name = "location") var location: Location? = null,
	@Json(name = "name") var name: String? = null,
	@Json(name = "phones") var phones: List<String>? = null,
	@Json(name = "thumbnailUrl") var thumbnailUrl: String? = null,
	@Json(name = "webLinks") var webLinks: List<String>? = null
) : Parcelable
