/*
 * Wraps one network call into Resource states. result is built lazily: it sets LOADING, gets the
 * call LiveData from createCall and relays its first emission as a success or error Resource.
 * asLiveData returns the same result every time, so createCall runs once per instance.
 */
package cz.jalmevel.et_kutils.network.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import java.net.HttpURLConnection

/**
 * A resource loaded from the network only, with no local cache: emits LOADING, then SUCCESS with
 * the body or an error status with the server's message.
 * The request starts on the first [asLiveData] call (not in the constructor, where a subclass's
 * own properties are not yet set); subclasses supply it in [createCall]. Call from the main thread.
 */
abstract class NetworkOnlyResource<ResultType> {

    private val result: MediatorLiveData<Resource<ResultType>> by lazy {
        MediatorLiveData<Resource<ResultType>>().apply {
            value = Resource.loading(null)
            val apiResponse = createCall()
            // The source is removed on its first emission, so only one response is ever mapped and
            // later values from the same LiveData are ignored.
            addSource(apiResponse) { response ->
                removeSource(apiResponse)
                value = when (response) {
                    is ApiSuccessResponse -> Resource.success(response.body)
                    is ApiErrorResponse -> Resource.error(statusOf(response), response.errorMessage, null)
                    // Only null can reach here: a LiveData that emitted no response.
                    else -> Resource.error(Status.ERROR, null, null)
                }
            }
        }
    }

    /**
     * isNetworkUnavailable is checked before the code: e.g. an unreachable server gives
     * ERROR_CONNECTION, 401 or 403 gives ERROR_AUTHORIZATION, and 500 or -1 without that flag
     * gives ERROR.
     */
    private fun statusOf(response: ApiErrorResponse<ResultType>): Status = when {
        response.isNetworkUnavailable -> Status.ERROR_CONNECTION
        response.errorCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                response.errorCode == HttpURLConnection.HTTP_FORBIDDEN -> Status.ERROR_AUTHORIZATION
        else -> Status.ERROR
    }

    fun asLiveData(): LiveData<Resource<ResultType>> = result

    protected abstract fun createCall(): LiveData<ApiResponse<ResultType>>
}
