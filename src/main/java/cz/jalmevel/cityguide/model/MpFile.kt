/*
 * A parcelable file record that Moshi decodes; every property is nullable.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MpFile(
	@Json(name = "data") var data: String?,
	@Json(name = "id") var id: Long?,
	@Json(name = "name") var name: String?,
	@Json(name = "type") var type: Int?,
	@Json(name = "url") var url: String?
) : Parcelable
