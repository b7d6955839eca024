/*
 * Moshi model of a daily forecast reply: a list of days. Each day has a Unix-second timestamp, day
 * and night temperatures and weather condition entries. Every field is nullable, so a reply that
 * lacks some keys still parses.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * Daily forecast of OpenWeatherMap (forecast/daily): one Day per requested day.
 */
data class WeatherResponse(
    @Json(name = "list") val list: List<Day>? = null
) {
    /**
     * dt is the day in Unix seconds; weather holds condition ids (800 clear, 801-804 clouds, ...).
     */
    data class Day(
        @Json(name = "dt") val dt: Long? = null,
        @Json(name = "temp") val temp: Temp? = null,
        @Json(name = "weather") val weather: List<Weather>? = null
    ) {
        /**
         * Day and night temperatures in °C (units=metric).
         */
        data class Temp(
            @Json(name = "day") val day: Double? = null,
            @Json(name = "night") val night: Double? = null
        )

        /**
         * Only the condition id is mapped; other keys of each weather entry are not read.
         */
        data class Weather(
            @Json(name = "id") val id: Int? = null
        )
    }
}
