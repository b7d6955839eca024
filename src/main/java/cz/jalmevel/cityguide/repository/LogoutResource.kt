/*
 * Sends a logout request built from a CodeVerifyReq as a network-only resource; createCall passes
 * it to the SMS registration client's logout, and the reply is typed as SMSRegistrationError
 * rather than SMSRegistrationResp.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationError
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class LogoutResource(private val codeVerifyReq: CodeVerifyReq) : NetworkOnlyResource<SMSRegistrationError>() {

    override fun createCall(): LiveData<ApiResponse<SMSRegistrationError>> =
        CityguideClient.smsRegistrationInstance.logout(codeVerifyReq)
}
