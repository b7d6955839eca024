/*
 * Holds one category entry with an id, name, sort position and a UI checked flag, and parcels all
 * four fields.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Cat(
    @Json(name = "id") var id: String?,
    @Json(name = "name") var name: String?,
    @Json(name = "sortIndex") var sortIndex: Int?,
    var checked: Boolean = true
) : Parcelable {

    /**
     * Strings are read directly, sortIndex behind a presence flag so null stays distinct from 0,
     * and checked as 1/0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if(parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readInt() != 0) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        // For example, sortIndex 3 with checked false writes 1, 3, 0 after the two strings.
        if(sortIndex != null) {
            parcel.writeInt(1)
            parcel.writeInt(sortIndex!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (checked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cat> {
        override fun createFromParcel(parcel: Parcel): Cat {
            return Cat(parcel)
        }

        override fun newArray(size: Int): Array<Cat?> {
            return arrayOfNulls(size)
        }
    }
}
