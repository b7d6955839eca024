/*
 * Holds a filter setup of categories and operator strings, which Moshi reads from JSON and Android
 * passes between components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class FilterConf(
        @Json(name = "categories")
        var categories: List<Category>?,
        @Json(name = "operators")
        var operators: List<String>?
) : Parcelable {


    // Reads the layout written by writeToParcel: presence flag, count, then each category
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() != 0) {
                // The count sizes the list up front; for two categories the parcel holds 1, then
                // 2, then each category's own layout.
                val count = parcel.readInt()
                ArrayList<Category>(count).apply {
                    repeat(count) { add(Category.CREATOR.createFromParcel(parcel)) }
                }
            } else null,
            parcel.createStringArrayList())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (categories != null) {
            parcel.writeInt(1)
            parcel.writeInt(categories!!.size)
            categories!!.forEach { it.writeToParcel(parcel, 0) }
        } else parcel.writeInt(0)
        // The operators are written last, so the constructor reads them after the categories.
        parcel.writeStringList(operators)
    }



    companion object CREATOR : Parcelable.Creator<FilterConf> {
        override fun createFromParcel(parcel: Parcel): FilterConf {
            return FilterConf(parcel)
        }

        override fun newArray(size: Int): Array<FilterConf?> {
            return arrayOfNulls(size)
        }
    }
}
