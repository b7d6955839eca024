/*
 * Pairs a main category entry with its subcategory entries and parcels both. Each part is written
 * behind a presence flag, and the entries are written inline by Cat's own writeToParcel and read
 * back through Cat's parcel constructor.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Category(
    @Json(name = "main") var main: Cat?,
    @Json(name = "subCategories") var subCategories: List<Cat>?
) : Parcelable {
    /**
     * Reads mirror writeToParcel: a flag and Cat fields for main, then a flag, a count and that
     * many Cat layouts.
     */
    constructor(parcel: Parcel) : this(
        if(parcel.readInt() != 0) Cat(parcel) else null,
        if(parcel.readInt() != 0) List(parcel.readInt()) {Cat(parcel)} as ArrayList<Cat> else null,
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        main?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }

        // For example, a null main with two subcategories writes 0, then 1, 2, then both Cat
        // layouts.
        subCategories?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { cat -> cat.writeToParcel(parcel, 0) }
        } ?: run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
