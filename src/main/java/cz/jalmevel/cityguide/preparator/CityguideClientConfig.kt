/*
 * Customises the shared preparator client. It registers a TikXml adapter for Commands whose
 * callback deletes a row by guid from a named table, and it builds an OkHttp client with debugging
 * interceptors and download progress tracking. It also adds a progress converter to Retrofit and
 * rewrites image paths. The progress interceptor and the converter both use CityguideClient.pool,
 * so they report into the same pool. The OkHttp client is built lazily on first use and then
 * reused, including by the Commands adapter.
 */
package cz.jalmevel.cityguide.preparator

import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.tickaroo.tikxml.TikXml
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.data.BasePreparatorClientConfig
import cz.jalmevel.et_importer.data.model.Commands
import cz.jalmevel.et_importer.data.typeadapterxml.CommandsTypeAdapter
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.appContext
import androidx.sqlite.db.SimpleSQLiteQuery
import okhttp3.OkHttpClient
import pl.gumyns.retrofit_progress.ProgressConverterFactory
import pl.gumyns.retrofit_progress.ProgressInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

class CityguideClientConfig: BasePreparatorClientConfig()
{
    override fun interceptTikXml(builder: TikXml.Builder) {
        builder.addTypeAdapter(
            Commands::class.java,
            CommandsTypeAdapter(
                { table: String, guid: Long -> App.database.commandDao().delete(SimpleSQLiteQuery("DELETE FROM ${quoteIdentifier(table)} WHERE guid = ?", arrayOf<Any?>(guid))) },
                httpClient
            )
        )

        // In dev or debug builds, XML elements that no adapter reads raise an exception instead of
        // being skipped.
        if (DevPrefs.isDevOrDebug()) builder.exceptionOnUnreadXml(true)

    }

    override val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addFlipperInterceptor()
            .addNetworkInterceptor(ChuckerInterceptor(appContext))
            .addInterceptor(ProgressInterceptor(CityguideClient.pool))  // pro monitor prubehu stahovani
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    override fun interceptRetrofit(builder: Retrofit.Builder)
    {
        builder.addConverterFactory(ProgressConverterFactory(pool = CityguideClient.pool))

        // The progress converter is added before super runs, so it is registered ahead of any
        // converter the base config adds and Retrofit tries it first.
        super.interceptRetrofit(builder)
    }

    /**
     * Resizing applies only when googleContentRezise is positive; the "&amp;" unescape runs on
     * every result, resized or not.
     */
    override fun interceptStringPath(value: String?): String
    {
        // With a size of 800, a googleusercontent.com url ending in abc becomes abc=s800, and
        // other urls stay as they are. When the size is 0 or less, null becomes an empty string.
        return (if (c.googleContentRezise > 0) getGoogleContentUrl(value, c.googleContentRezise) else value ?: "")
            .replace("&amp;", "&")
    }

    private fun quoteIdentifier(name: String): String
    {
        // Wraps the name in double quotes and doubles any embedded quote, so my"tbl becomes
        // "my""tbl".
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    private fun getGoogleContentUrl(url: String?, imageSize: Int): String
    {
        return if (url.isNullOrBlank()) ""
        else
            if (url.contains("googleusercontent.com")) "$url=s$imageSize" else url
    }
}
