/*
 * OkHttp interceptor that replaces any Authorization header with "Api " followed by
 * OneSignalUtils.id before each request proceeds down the chain.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.utils.OneSignalUtils
import okhttp3.Interceptor
import okhttp3.Response

class OneSignalAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain
                .request()
                .newBuilder()
                .apply {
                    header("Authorization", "Api ${OneSignalUtils.id}")
                }
                .build()
        )
    }
}
