/*
 * Holds a beacon's uuid, major and minor as a Parcelable so it can travel as an intent extra.
 * writeToParcel writes uuid, major and minor, and the Creator reads them back in that same order.
 */
package cz.jalmevel.beaconscan

import android.os.Parcel
import android.os.Parcelable

class EtBeacon(val uuid: String, val major: Int, val minor: Int) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid)
        dest.writeInt(major)
        dest.writeInt(minor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EtBeacon> = Creator()
    }

    class Creator : Parcelable.Creator<EtBeacon> {
        override fun createFromParcel(source: Parcel): EtBeacon {
            // The reads must follow the write order, and !! throws if the uuid string reads back
            // null.
            return EtBeacon(source.readString()!!, source.readInt(), source.readInt())
        }

        override fun newArray(size: Int): Array<EtBeacon?> {
            return arrayOfNulls<EtBeacon>(size)
        }
    }
}
