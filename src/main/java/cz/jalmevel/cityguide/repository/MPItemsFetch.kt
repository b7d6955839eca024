/*
 * Fetches MP items for a slug through one of two MP client calls, and the isForUser flag set at
 * construction picks which one.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemsFetch(private val isForUser: Boolean, private val slugname: String): NetworkOnlyResource<MPItemsResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemsResponse>> {
        // When isForUser is false, the slug goes to getMPItems as its named slug argument; when it
        // is true, the same slug goes to getMPItemsForUser.
        return if (!isForUser) {
            CityguideClient.getMpInstance().getMPItems(slug = slugname)
        } else {
            CityguideClient.getMpInstance().getMPItemsForUser(slugname)
        }
    }
}
