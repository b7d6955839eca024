/*
 * Stateless facade over the MPLA parking payment calls; each method wraps one request and returns
 * its LiveData. processMplaPayment and getMplaPayment share MPLAPaymentRes. A payment started by
 * the first can then be read again with the second, by the id of its session.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Entry point for the MPLA parking payment API; every call starts a new network-only request.
 */
object MPLARepository {

    /**
     * Link that pairs an MPLA card with the user's email; magic asks the server to email the link.
     */
    fun getPermissionLink(email: String, magic: Boolean): LiveData<Resource<PermissionLinkRes>> =
        GetPermissionLinkResource(email, magic).asLiveData()

    /**
     * Card paired under the handle id.
     */
    fun getCard(handleId: String): LiveData<Resource<MplaCard>> = GetCardResource(handleId).asLiveData()

    /**
     * Price list for parking the car with this plate at this place.
     */
    fun getPriceOnStreet(place: String, plate: String): LiveData<Resource<MplaPriceRes>> =
        GetPriceOnStreetResource(place, plate).asLiveData()

    /**
     * Sends the payment request once per call and returns that call's LiveData.
     */
    fun processMplaPayment(req: MPLAPaymentReq): LiveData<Resource<MPLAPaymentRes>> =
        ProcessMplaPaymentResource(req).asLiveData()

    /**
     * State of the payment session with this id.
     */
    fun getMplaPayment(id: String): LiveData<Resource<MPLAPaymentRes>> = GetMplaPaymentResource(id).asLiveData()
}
