package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * The signed-in user as the login and register calls answer it; kept in CityguidePrefs to fill
 * forms.
 */
data class UserInfo(
    @Json(name = "email") val email: String? = null,
    @Json(name = "firstname") val firstname: String? = null,
    @Json(name = "surname") val surname: String? = null,
    @Json(name = "phone") val phone: String? = null
)
