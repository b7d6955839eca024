/*
 * Describes how a picked photo is saved: name prefix, location, resolution preset, compress
 * format, quality, size limits and custom path. It is Parcelable, so it can travel in an Intent or
 * Bundle. The init block accepts quality only in the range 1 to 100. It drops `customPath` unless
 * the location is CUSTOM, and replaces the limits with the preset's values unless the resolution
 * is CUSTOM. `writeToParcel` and `createFromParcel` must keep the same field order, because
 * reading simply follows writing.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class PhotoProperties(
    val name: String,
    val location: Location,
    val photoResolution: PhotoResolution,
    val format: Bitmap.CompressFormat,
    val quality: Int = 100,
    var maxHeight: Int? = photoResolution.height,
    var maxWidth: Int? = photoResolution.width,
    var customPath: String? = null
) : Parcelable {

    init {
        // For example, 0 or 101 throws, while 1 and 100 are accepted.
        if (quality > 100 || quality <= 0) {
            throw Exception("Kvalita mimo rozsah (1-100)")
        }

        if (location != Location.CUSTOM) {
            customPath = null
        }

        if (photoResolution != PhotoResolution.CUSTOM) {
            maxHeight = photoResolution.height
            maxWidth = photoResolution.width
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(location.name)
        parcel.writeString(photoResolution.name)
        parcel.writeString(format.name)
        parcel.writeInt(quality)
        // A nullable Int is written as a flag, 1 followed by the value or 0 alone;
        // `createFromParcel` reads the flag before deciding whether to read a value.
        if (maxHeight != null) {
            parcel.writeInt(1)
            parcel.writeInt(maxHeight!!)
        } else {
            parcel.writeInt(0)
        }
        if (maxWidth != null) {
            parcel.writeInt(1)
            parcel.writeInt(maxWidth!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(customPath)
    }

    companion object CREATOR : Parcelable.Creator<PhotoProperties> {
        override fun createFromParcel(parcel: Parcel): PhotoProperties {
            // This goes through the constructor, so `init` normalizes the unparceled object again
            // in the same way.
            return PhotoProperties(
                parcel.readString()!!,
                Location.valueOf(parcel.readString()!!),
                PhotoResolution.valueOf(parcel.readString()!!),
                Bitmap.CompressFormat.valueOf(parcel.readString()!!),
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else null,
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PhotoProperties?> {
            return arrayOfNulls(size)
        }
    }
}
