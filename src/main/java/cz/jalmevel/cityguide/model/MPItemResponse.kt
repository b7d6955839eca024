/*
 * Wraps an optional MPItem in a parcelable response that extends MpErrorResponse. A 0 or 1 marker
 * goes before the item, and CREATOR reads it back before handing off to MPItem.CREATOR.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Items model
 */
data class MPItemResponse(
		var item: MPItem?
) : MpErrorResponse(), Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (item != null) {
            parcel.writeInt(1)
            // The item then writes its own marker, so a present item takes two ints: 1, then 1.
            item!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
    }



    companion object CREATOR : Parcelable.Creator<MPItemResponse> {
        override fun createFromParcel(parcel: Parcel): MPItemResponse {
            return MPItemResponse(if (parcel.readInt() != 0) {
                MPItem.CREATOR.createFromParcel(parcel)
            } else null)
        }

        override fun newArray(size: Int): Array<MPItemResponse?> {
            return arrayOfNulls(size)
        }
    }
}
