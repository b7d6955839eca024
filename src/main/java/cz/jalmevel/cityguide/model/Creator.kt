/*
 * Carries seven nullable strings read by Moshi and lets Android pass them between components as a
 * Parcelable. writeToParcel writes the fields in constructor order, and CREATOR reads them back in
 * that same order, so the two sequences must stay aligned.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class Creator(@Json(name = "birthDate") var birthDate: String?,
                   @Json(name = "email") var email: String?,
                   @Json(name = "gender") var gender: String?,
                   @Json(name = "name") var name: String?,
                   @Json(name = "onesignalId") var onesignalId: String?,
                   @Json(name = "phone") var phone: String?,
                   @Json(name = "uuid") var uuid: String?
): Parcelable {

    /**
     * Parcel values are positional, so adding, removing or reordering a write here needs the same
     * change in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(birthDate)
        parcel.writeString(email)
        parcel.writeString(gender)
        parcel.writeString(name)
        parcel.writeString(onesignalId)
        parcel.writeString(phone)
        parcel.writeString(uuid)
    }

    /**
     * Zero means no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the Parcelable factory through a static field named CREATOR, which this
     * named companion supplies.
     */
    companion object CREATOR : Parcelable.Creator<Creator> {
        override fun createFromParcel(parcel: Parcel): Creator {
            return Creator(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * The slots start as null.
         */
        override fun newArray(size: Int): Array<Creator?> {
            return arrayOfNulls(size)
        }
    }


}
