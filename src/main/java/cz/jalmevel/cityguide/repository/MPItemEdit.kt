/*
 * Submits an edited MP item to the MP client's editItem. The whole item object the caller built is
 * sent, and the reply arrives as LiveData of an item response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemEdit(private val item: MPItem) : NetworkOnlyResource<MPItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
        return CityguideClient.getMpInstance().editItem(item)
    }
}
