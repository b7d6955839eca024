/*
 * Submits an MPLA payment as a network-only resource by unpacking an MPLAPaymentReq into the
 * separate arguments that processMplaPayment takes.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class ProcessMplaPaymentResource(private val mplaReq: MPLAPaymentReq) : NetworkOnlyResource<MPLAPaymentRes>() {

    /**
     * The fields email, piggyback, pan and index each fall back to an empty string when null, so a
     * missing field is sent as empty.
     */
    override fun createCall(): LiveData<ApiResponse<MPLAPaymentRes>> =
        CityguideClient.mplaInstance.processMplaPayment(mplaReq.id, mplaReq.id, mplaReq.email
            ?: "", mplaReq.piggyback
            ?: "", mplaReq.pan
            ?: "", mplaReq.index ?: "")
}
