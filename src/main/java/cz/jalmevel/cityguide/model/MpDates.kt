/*
 * A nullable start and end date pair, parcelable and decoded by Moshi.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class MpDates (
	@Json(name = "endDate") var endDate: Date?,
	@Json(name = "startDate") var startDate: Date?
) : Parcelable
