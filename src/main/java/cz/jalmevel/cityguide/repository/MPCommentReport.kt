/*
 * Reports a comment through the MP client. createCall packs the comment id and the given
 * description into a report request, posts it with addMpCommentReport, and returns the response as
 * LiveData.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MpReportReq
import cz.jalmevel.cityguide.model.MpReportVal
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPCommentReport(private val id: Long, private val description: String): NetworkOnlyResource<MPItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
        // The description is nested in MpReportVal, and that goes inside MpReportReq next to the
        // id, the same shape MPItemReport builds.
        val req = MpReportReq(id, MpReportVal(description))
        return CityguideClient.getMpInstance()
            .addMpCommentReport(req)
    }

}
