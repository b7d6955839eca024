/*
 * Deletes the MP item with the given id through the MP client; createCall returns the LiveData of
 * the resulting item response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemDelete(private val id: Long): NetworkOnlyResource<MPItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
        return CityguideClient.getMpInstance().deleteItem(id)
    }
}
