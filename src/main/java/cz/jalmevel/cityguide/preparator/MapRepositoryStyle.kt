/*
 * Works like the GeoJSON resource but requests the map style at url through mapInstance.getStyle
 * and yields the raw String body.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MapRepositoryStyle(private val url: String) : NetworkOnlyResource<String>() {
    override fun createCall(): LiveData<ApiResponse<String>> {
        return CityguideClient.mapInstance.getStyle(url)
    }
}
