/*
 * Holds one feeling report for Moshi to turn into JSON: the person's age and gender, a
 * description, a numeric feeling type, an optional image and the coordinates, all nullable.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class FeelingReq(@Json(name = "age")
                 var age: Int?,
                 @Json(name = "description")
                 var description: String?,
                 @Json(name = "feelingType")
                 var feelingType: Int?,
                 @Json(name = "gender")
                 var gender: String?,
                 @Json(name = "image")
                 var image: FeelingImage?,
                 @Json(name = "latitude")
                 var latitude: Double?,
                 @Json(name = "longitude")
                 var longitude: Double?
)
