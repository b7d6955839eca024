/*
 * Loads weather for a latitude and longitude as a network-only resource. createCall passes lat,
 * lon and c.weatherAppId as named arguments, so the parameter order of weather() does not matter
 * for this call.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class LoadWeatherResource(private val lat: Double, private val lon: Double) : NetworkOnlyResource<WeatherResponse>() {

    // The first three parameters of weather() keep their defaults
    override fun createCall(): LiveData<ApiResponse<WeatherResponse>> =
        CityguideClient.weatherInstance.weather(lat = lat, lon = lon, appId = c.weatherAppId)
}
