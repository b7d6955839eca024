/*
 * Lets an OkHttp builder chain call FlipperManager.addFlipperInterceptor on itself.
 */
package cz.jalmevel.et_kutils

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.addFlipperInterceptor(): OkHttpClient.Builder {
    return FlipperManager.addFlipperInterceptor(this)
}
