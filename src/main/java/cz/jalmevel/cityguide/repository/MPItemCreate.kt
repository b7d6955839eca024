/*
 * Creates an MP item on the server. createCall passes the item given at construction to the MP
 * client's createMPItem and returns the LiveData that carries its item response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemCreate(private val item: MPItem) : NetworkOnlyResource<MPItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
        return CityguideClient.getMpInstance().createMPItem(item)
    }
}
