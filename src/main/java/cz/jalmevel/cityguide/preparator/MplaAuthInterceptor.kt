/*
 * OkHttp interceptor that sets the Authorization header of every request to c.mplaToken, replacing
 * any existing value, before passing the request on.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.c
import okhttp3.Interceptor
import okhttp3.Response

class MplaAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain
                .request()
                .newBuilder()
                .apply {
                    header("Authorization", c.mplaToken)
                }
                .build()
        )
    }
}
