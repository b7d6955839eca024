/*
 * Facade over the SMS notification service. Each method builds a network-only resource and returns
 * its LiveData, so every call is one fresh request. topics is built inline against the client's
 * SMS registration instance; the other methods delegate to named resource classes.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationError
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.SMSRegistrationTopics
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * SMS notification service: topics, registration, code verification and logout. Nothing is cached.
 */
class SMSRegistrationRepository {

    /**
     * Topics a phone number can subscribe to.
     */
    fun topics(): LiveData<Resource<SMSRegistrationTopics>> {
        // An anonymous NetworkOnlyResource whose createCall goes straight to the SMS registration
        // API; nothing is read from or saved to a database.
        return object : NetworkOnlyResource<SMSRegistrationTopics>() {
            override fun createCall(): LiveData<ApiResponse<SMSRegistrationTopics>> =
                CityguideClient.smsRegistrationInstance.smsRegistrationTopics()
        }.asLiveData()
    }

    fun registration(req: SMSRegistrationReq): LiveData<Resource<SMSRegistrationResp>> =
        RegistrationResource(req).asLiveData()

    /**
     * codeVerify and logout take the same request type. logout answers with the error fields
     * alone, so callers check errorCode for success.
     */
    fun codeVerify(req: CodeVerifyReq): LiveData<Resource<SMSRegistrationResp>> =
        CodeVerifyResource(req).asLiveData()

    fun logout(req: CodeVerifyReq): LiveData<Resource<SMSRegistrationError>> =
        LogoutResource(req).asLiveData()
}
