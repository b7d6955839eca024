/*
 * Wraps one code-verification request as a network-only resource: createCall hands the stored
 * CodeVerifyReq to the SMS registration client's verifyCode and returns its LiveData response
 * unchanged.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class CodeVerifyResource(private val codeVerifyReq: CodeVerifyReq) : NetworkOnlyResource<SMSRegistrationResp>() {

    override fun createCall(): LiveData<ApiResponse<SMSRegistrationResp>> =
        CityguideClient.smsRegistrationInstance.verifyCode(codeVerifyReq)
}
