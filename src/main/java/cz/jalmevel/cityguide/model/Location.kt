/*
 * Holds a coordinate pair and a place name, mapped from JSON by Moshi and passed through a Parcel.
 * Each nullable Double is written as a 0 or 1 marker, and the value follows only when the marker
 * is 1.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class Location(
    @Json(name = "latitude")
    var latitude: Double?,
    @Json(name = "longitude")
    var longitude: Double?,
    @Json(name = "place")
    var place: String?
) : Parcelable {
    /**
     * Reads in the order writeToParcel wrote. A null latitude leaves a single 0 int, so the next
     * int read is the longitude marker.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) {
            parcel.readDouble()
        } else null,
        if (parcel.readInt() != 0) {
            parcel.readDouble()
        } else null,
        parcel.readString()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (latitude != null) {
            parcel.writeInt(1)
            parcel.writeDouble(latitude!!)
        } else parcel.writeInt(0)
        if (longitude != null) {
            parcel.writeInt(1)
            parcel.writeDouble(longitude!!)
        } else parcel.writeInt(0)
        // Parcel.writeString accepts null, so place needs no marker of its own.
        parcel.writeString(place)
    }

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }
}
