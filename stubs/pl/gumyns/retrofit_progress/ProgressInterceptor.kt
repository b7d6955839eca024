// A working replacement for retrofit_progress's ProgressInterceptor (pl.gumyns retrofit-progress).
// Written here because that library is not served on Maven Central here.
package pl.gumyns.retrofit_progress

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * For a request that carries the progress header (set through [ProgressConverterFactory]), takes
 * the listener out of [pool], strips the header and reports every read of the response body to
 * it. Requests without the header pass through untouched.
 */
class ProgressInterceptor(private val pool: ProgressListenerPool) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val id = request.header(HEADER) ?: return chain.proceed(request)
        val listener = pool.remove(id)
        val response = chain.proceed(request.newBuilder().removeHeader(HEADER).build())
        val body = response.body
        if (listener == null || body == null) return response
        return response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }

    /**
     * The body as read, with the running byte count reported after every read.
     */
    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        private val bufferedSource: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    if (bytesRead != -1L) totalBytesRead += bytesRead
                    listener.update(totalBytesRead, body.contentLength())
                    return bytesRead
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = bufferedSource
    }

    companion object {
        /** The header a call's listener id travels in; the app's API names it too. */
        const val HEADER = "X-DProgress"
    }
}
