/*
 * Reports an MP item. createCall wraps the id and description in the same report request shape
 * that MPCommentReport uses, but posts it with addMpReport instead of addMpCommentReport, and
 * returns the item response LiveData.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MpReportReq
import cz.jalmevel.cityguide.model.MpReportVal
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class MPItemReport(private val id: Long, private val description: String): NetworkOnlyResource<MPItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
        val req = MpReportReq(id, MpReportVal(description))
        return CityguideClient.getMpInstance()
            .addMpReport(req)
    }

}
