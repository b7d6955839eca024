/*
 * Fetches MP items from a url the caller supplies instead of a slug. The url goes unchanged to
 * getMPItemsCustomUrl, and the response is returned as LiveData.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemsCustomUrlFetch(private val customUrl: String): NetworkOnlyResource<MPItemsResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemsResponse>> {
        return CityguideClient.getMpInstance().getMPItemsCustomUrl(customUrl)
    }
}
