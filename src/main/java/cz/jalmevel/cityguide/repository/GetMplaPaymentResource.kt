/*
 * Looks up an MPLA payment by id as a network-only resource: createCall forwards the constructor's
 * id to getMplaPayment and exposes the resulting LiveData ApiResponse unchanged.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class GetMplaPaymentResource(private val id: String) : NetworkOnlyResource<MPLAPaymentRes>() {

    override fun createCall(): LiveData<ApiResponse<MPLAPaymentRes>> =
        CityguideClient.mplaInstance.getMplaPayment(id)
}
