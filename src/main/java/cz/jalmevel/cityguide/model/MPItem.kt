/*
 * Models one item read from JSON by Moshi: titles and text, media files, contacts, dates,
 * location, parent, price, rating and display fields. Each is nullable and starts as null. As a
 * Parcelable it carries only a presence flag, so a parcel round trip gives a new item with every
 * property null.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

/**
 * Items model
 */
class MPItem : Parcelable {
        @Json(name = "attachments")
        var attachments: List<MpFile>? = null
        @Json(name = "categories")
        var categories: List<String>? = null
        @Json(name = "color")
        var color: String? = null
        @Json(name = "contacts")
        var contacts: List<MpContact>? = null
        @Json(name = "creator")
        var creator: Creator? = null
        /**
         * The Kotlin name dates maps to the JSON key itemDates through this annotation.
         */
        @Json(name = "itemDates")
        var dates: List<MpDates>? = null
        @Json(name = "iconUrl")
        var iconUrl: String? = null
        @Json(name = "id")
        var id: Long? = null
        @Json(name = "images")
        var images: List<MpFile>? = null
        @Json(name = "location")
        var location: Location? = null
        @Json(name = "parent")
        var parent: MpParent? = null
        @Json(name = "price")
        var price: Double? = null
        @Json(name = "rating")
        var rating: MpRating? = null
        @Json(name = "releaseDate")
        var releaseDate: String? = null
        @Json(name = "sortIndex")
        var sortIndex: Int? = null
        @Json(name = "subtitle")
        var subtitle: String? = null
        @Json(name = "text")
        var text: String? = null
        @Json(name = "text=Blocks")
        var textBlocks: String? = null
        @Json(name = "textHtml")
        var textHtml: String? = null
        @Json(name = "thumbnailUrl")
        var thumbnailUrl: String? = null
        @Json(name = "title")
        var title: String? = null
        @Json(name = "type")
        var type: Int? = null
        @Json(name = "updateDate")
        var updateDate: String? = null
        @Json(name = "url")
        var url: String? = null

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is parcelled; the properties are not
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<MPItem?> {
        override fun createFromParcel(parcel: Parcel): MPItem? {
            // A nonzero flag yields a fresh MPItem with default properties, and a zero flag yields
            // null. That is why the creator's type is MPItem?.
            return if (parcel.readInt() != 0) {
                MPItem()
            } else null
        }

        override fun newArray(size: Int): Array<MPItem?> {
            return arrayOfNulls(size)
        }
    }

}
