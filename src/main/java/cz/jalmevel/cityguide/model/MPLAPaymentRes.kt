package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * A payment session; status is "paid", "pending" or "unpaid".
 */
@Parcelize
data class MPLAPaymentRes(
    @Json(name = "id") val id: String? = null,
    @Json(name = "text") val text: String? = null,
    @Json(name = "amount") val amount: String? = null,
    @Json(name = "currency") val currency: String? = null,
    @Json(name = "status") val status: String? = null
) : Parcelable
