/*
 * Stateless, so an instance can be shared; each call builds a new request.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Daily weather forecast, fetched fresh on every call.
 */
class WeatherRepository {

    /**
     * The coordinates are passed through as given, and every call fetches afresh.
     */
    fun loadWeather(lat: Double, lon: Double): LiveData<Resource<WeatherResponse>> =
        LoadWeatherResource(lat, lon).asLiveData()
}
