/*
 * Holds a contact card parsed from JSON and implements Serializable. Every field defaults to an
 * empty string or an empty list.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

data class BusinessCard(
    @Json(name="address") var address : String? = "",
    @Json(name="email") var email : List<String>? = emptyList(),
    @Json(name="latitude") var latitude : String? = "",
    @Json(name="longitude") var longitude : String? = "",
    @Json(name="name") var name : String? = "",
    @Json(name="text") var text : String? = "",
    @Json(name="phones") var phones : List<String>? = emptyList(),
    @Json(name="www") var www : List<String>? = emptyList(),
    @Json(name="image") var image : String? = ""
): Serializable
{
    override fun toString(): String {
        // Builds a multi-line summary: name, then address with coordinates, then phones, emails
        // and web links each joined by comma and space, then image. A null list prints as the text
        // null.
        return "$name\n$address ($latitude,$longitude)\n${phones?.joinToString()}\n${email?.joinToString()}\n${www?.joinToString()}\n${image}"
    }

}
