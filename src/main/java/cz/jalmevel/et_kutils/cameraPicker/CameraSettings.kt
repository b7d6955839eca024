/*
 * Carries the camera choice, the flash mode and two switches for the camera picker. It flattens
 * them into a Parcel so they can travel in an Intent or in saved state.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.os.Parcel
import android.os.Parcelable

data class CameraSettings(val myCamera: MyCamera = MyCamera.BACK, val myFlashMode: FlashMode = FlashMode.AUTO, val singleMode: Boolean = true, val allowChangeCamera: Boolean = true) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Enums are written by name and booleans as 1 or 0; createFromParcel must read them back
        // in this same order.
        dest.writeString(myCamera.name)
        dest.writeString(myFlashMode.name)
        dest.writeInt(if (singleMode) 1 else 0)
        dest.writeInt(if (allowChangeCamera) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CameraSettings> {
        override fun createFromParcel(parcel: Parcel): CameraSettings {
            return CameraSettings(
                    MyCamera.valueOf(parcel.readString()!!),
                    FlashMode.valueOf(parcel.readString()!!),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CameraSettings?> {
            return arrayOfNulls(size)
        }
    }

}
