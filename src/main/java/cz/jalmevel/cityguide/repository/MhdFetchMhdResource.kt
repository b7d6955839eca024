/*
 * Imports preparator data from a caller-given URL as a network-only resource; createCall hands the
 * url to the main client's import and returns the LiveData ApiResponse of
 * CityguidePreparatorResponse.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MhdFetchMhdResource(private val url: String) : NetworkOnlyResource<CityguidePreparatorResponse>() {

    override fun createCall(): LiveData<ApiResponse<CityguidePreparatorResponse>> {
        return CityguideClient.instance.import(url)
    }
}
