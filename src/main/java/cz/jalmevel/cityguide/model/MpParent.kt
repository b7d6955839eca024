/*
 * A parcelable pair of a nullable id and a nullable slug, read from JSON.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MpParent(
	@Json(name = "id") var id: String?,
	@Json(name = "slug") var slug: String?
) : Parcelable
