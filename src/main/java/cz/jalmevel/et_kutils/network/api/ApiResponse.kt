/*
 * Turns Retrofit outcomes into a closed set. create(Throwable) covers calls that got no HTTP
 * answer, and create(Response) splits answers into success and error. Callers branch on the
 * subclass.
 */
package cz.jalmevel.et_kutils.network.api

import cz.jalmevel.et_kutils.ErrorUtils
import retrofit2.Response

/**
 * Result of a Retrofit call, as delivered by [cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory].
 */
sealed class ApiResponse<T> {
    companion object {
        /**
         * A call that failed before any HTTP answer; the code is -1.
         */
        fun <T> create(error: Throwable): ApiErrorResponse<T> {
            return ApiErrorResponse(-1, error.message ?: "unknown error", ErrorUtils.isNetworkUnavailable(error))
        }

        /**
         * A 2xx answer is a success; for any other code the error body (or the HTTP message when
         * the body is empty) becomes the error message.
         */
        fun <T> create(response: Response<T>): ApiResponse<T> {
            // isSuccessful covers codes 200 to 299; the cast is unchecked, so a null body passes
            // through as T.
            return if (response.isSuccessful) {
                @Suppress("UNCHECKED_CAST")
                ApiSuccessResponse(response.body() as T)
            } else {
                // Reading the error body can throw; a failed read is treated like an empty body.
                val msg = try {
                    response.errorBody()?.string()
                } catch (e: Exception) {
                    null
                }
                // E.g. 404 with an empty body and message "Not Found" gives ApiErrorResponse(404,
                // "Not Found", false); the flag is always false here, because an answer did
                // arrive.
                val errorMsg = if (msg.isNullOrEmpty()) response.message() else msg
                ApiErrorResponse(response.code(), errorMsg ?: "unknown error", false)
            }
        }
    }
}

/**
 * A successful answer; [body] is null only when the server sent none (for example 204).
 */
data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

/**
 * A failed call: HTTP code (or -1 without an answer), server message, and whether the server
 * could not be reached at all.
 */
data class ApiErrorResponse<T>(
    val errorCode: Int,
    val errorMessage: String,
    val isNetworkUnavailable: Boolean
) : ApiResponse<T>()
