/*
 * Holds the actions and parameter types a configuration offers, filled from JSON by Moshi and
 * flattened into a Parcel. Each list is written as a presence flag, then a count, then its items,
 * and the parcel constructor reads them back in exactly that order. isParamRequired answers
 * lookups against the required list.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class BasicConf(
    @Json(name = "actionsAvailable") var actionsAvailable: List<ActionsAvailable>?,
    @Json(name = "availableParams") var availableParams: List<MPParamsType>?,
    @Json(name = "requiredParams") var requiredParams: List<MPParamsType>?
) : Parcelable {
    /**
     * Nested ActionsAvailable entries are read in line from the same parcel, so their layout must
     * stay in step with ActionsAvailable.writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        if(parcel.readInt() != 0) List(parcel.readInt()) { ActionsAvailable.createFromParcel(parcel) } else null,
        if(parcel.readInt() != 0) List(parcel.readInt()) {MPParamsType.valueOf(parcel.readString()!!)} else null,
        if(parcel.readInt() != 0) List(parcel.readInt()) {MPParamsType.valueOf(parcel.readString()!!)} else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        actionsAvailable?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // An empty list still writes 1 and a count of 0, so it reads back as empty rather than
            // null.
            it.forEach { actionsAvailable ->  actionsAvailable.writeToParcel(parcel, 0)}
        } ?: run {
            parcel.writeInt(0)
        }

        availableParams?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // For example, availableParams of two entries writes 1, 2, name, name.
            it.forEach { param -> parcel.writeString(param.name) }
        } ?: run {
            parcel.writeInt(0)
        }

        requiredParams?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { param -> parcel.writeString(param.name) }
        } ?: run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null required list counts as nothing required, so this returns false.
     */
    fun isParamRequired(param: MPParamsType) : Boolean {
        return requiredParams?.contains(param) ?: false
    }

    companion object CREATOR : Parcelable.Creator<BasicConf> {
        override fun createFromParcel(parcel: Parcel): BasicConf {
            return BasicConf(parcel)
        }

        override fun newArray(size: Int): Array<BasicConf?> {
            return arrayOfNulls(size)
        }
    }
}
