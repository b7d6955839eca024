/*
 * Sends a comment request built by the caller through the MP client. createCall passes it on
 * unchanged and returns the reply, a comments response, as LiveData of the API response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPCommentSend(private val req: MpCommentReq): NetworkOnlyResource<MpCommentsRes>() {
    override fun createCall(): LiveData<ApiResponse<MpCommentsRes>> {
        return CityguideClient.getMpInstance()
            .sendComment(req)
    }

}
