/*
 * Starts SMS registration as a network-only resource: createCall sends the stored
 * SMSRegistrationReq to the SMS registration client's smsRegistration and returns the resulting
 * LiveData of SMSRegistrationResp unchanged.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class RegistrationResource(private val smsRegistrationReq: SMSRegistrationReq) : NetworkOnlyResource<SMSRegistrationResp>() {

    override fun createCall(): LiveData<ApiResponse<SMSRegistrationResp>> =
        CityguideClient.smsRegistrationInstance.smsRegistration(smsRegistrationReq)
}
