/*
 * Makes the same import call as MhdFetchMhdResource: createCall passes the stored url to the main
 * client's import, so only the caller-supplied URL tells the two resources apart.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class ParkingFetchMhdResource(private val url: String) : NetworkOnlyResource<CityguidePreparatorResponse>() {

    override fun createCall(): LiveData<ApiResponse<CityguidePreparatorResponse>> =
        CityguideClient.instance.import(url)
}
