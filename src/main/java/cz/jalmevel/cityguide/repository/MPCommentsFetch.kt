/*
 * Loads the comments for the given id from the MP client; createCall returns the call's LiveData
 * of the API response for the network-only resource.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPCommentsFetch(private val id: Long): NetworkOnlyResource<MpCommentsRes>() {
    override fun createCall(): LiveData<ApiResponse<MpCommentsRes>> {
        return CityguideClient.getMpInstance()
            .getComments(id)
    }

}
