/*
 * Holds an action type paired with its authorization type, read from JSON by Moshi field names and
 * passed between Android components as a Parcelable.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ActionsAvailable(
    @Json(name = "actionType") var actionType: MPActionType?,
    @Json(name = "authorizationType") var authorizationType: MPAuthorizationType?
) : Parcelable {
    /**
     * Each nullable enum is read as a 1/0 presence int followed by its name only when present, in
     * the same order writeToParcel uses; valueOf throws on an unknown name.
     */
    constructor(parcel: Parcel) : this(
        if(parcel.readInt() != 0) MPActionType.valueOf(parcel.readString()!!) else null,
        if(parcel.readInt() != 0) MPAuthorizationType.valueOf(parcel.readString()!!) else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, a null actionType with authorizationType set writes 0, 1, name.
        actionType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: run {
            parcel.writeInt(0)
        }

        authorizationType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * BasicConf calls createFromParcel directly to read nested entries in line.
     */
    companion object CREATOR : Parcelable.Creator<ActionsAvailable> {
        override fun createFromParcel(parcel: Parcel): ActionsAvailable {
            return ActionsAvailable(parcel)
        }

        override fun newArray(size: Int): Array<ActionsAvailable?> {
            return arrayOfNulls(size)
        }
    }
}
