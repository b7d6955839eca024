package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so it can travel in a Bundle or Intent. Every field is nullable, because a key
 * missing from the JSON leaves it null rather than failing the parse.
 */
@Parcelize
data class MpContact(
	@Json(name = "description") var description: String?,
	@Json(name = "emails") var emails: List<String>?,
	@Json(name = "iconUrl") var iconUrl: String?,
	@Json(name = "location") var location: Location?,
	@Json(name = "name") var name: String?,
	@Json(name = "phones") var phones: List<String>?,
	@Json(name = "thumbnailUrl") var thumbnailUrl: String?,
	@Json(name = "webLinks") var webLinks: List<String>?
) : Parcelable
