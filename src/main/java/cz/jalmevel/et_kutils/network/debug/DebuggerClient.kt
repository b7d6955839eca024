/*
 * Declares one Retrofit endpoint that posts a log entry, with sheet, title and text sent as query
 * parameters rather than a body. The companion also builds a single shared client for it. The
 * reply is read as a plain String and returned as LiveData of ApiResponse through
 * LiveDataCallAdapterFactory.
 */
package cz.jalmevel.et_kutils.network.debug

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Request builder pro odesílání logů přes Google Apps Script.
 */
interface DebuggerClient {

    /**
     * The path is relative, so it resolves under the base URL's path, which needs that base URL to
     * end with a slash.
     */
    @POST("exec")
    fun log(
        @Query("sheet") sheet: String,
        @Query("title") title: String,
        @Query("text") text: String): LiveData<ApiResponse<String>>

    companion object {
        // by lazy builds Retrofit on first access and reuses the same instance afterwards, with
        // thread-synchronized initialization by default.
        val instance: DebuggerClient by lazy {

            val baseUrl = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/"

            val client = OkHttpClient.Builder().addFlipperInterceptor()

            // The scalars converter passes the String response body through without JSON parsing.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(client.build())
                .build()

            retrofit.create(DebuggerClient::class.java)
        }
    }
}
