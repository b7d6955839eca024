/*
 * Builds the shared network stack lazily: an OkHttp client, a TikXml parser with type converters,
 * and a Retrofit instance that parses XML responses with that parser and wraps calls through
 * LiveDataCallAdapterFactory. The lazy properties chain, since retrofit pulls in tikXml and both
 * pull in httpClient, so one client serves the StringPath converter and Retrofit alike. Subclasses
 * customize the stack by overriding the intercept hooks, which receive the half-built builders.
 */
package cz.jalmevel.et_importer.data

import com.tickaroo.tikxml.TikXml
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_importer.data.typeconverterxml.BooleanConverter
import cz.jalmevel.et_importer.data.typeconverterxml.DateTypeConverter
import cz.jalmevel.et_importer.data.typeconverterxml.FloatConverter
import cz.jalmevel.et_importer.data.typeconverterxml.IntConverter
import cz.jalmevel.et_importer.data.typeconverterxml.LongConverter
import cz.jalmevel.et_importer.data.typeconverterxml.StringPathTypeConverter
import cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.Date

abstract class BasePreparatorClientConfig {

    open val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * Passed as a function reference into StringPathTypeConverter; the default turns null into an
     * empty string and returns any other value unchanged.
     */
    open fun interceptStringPath(value: String?) : String {
        return value ?: ""
    }

    open fun interceptTikXml(builder: TikXml.Builder) {}

    open val tikXml: TikXml by lazy {

        // Long, Int and Boolean are registered in both object and primitive form because a Kotlin
        // type maps to either one depending on nullability; XML that no field reads does not make
        // the parse fail.
        val builder = TikXml.Builder()
            .exceptionOnUnreadXml(false)
            .addTypeConverter(String::class.java, HtmlEscapeStringConverter())
            .addTypeConverter(Float::class.javaObjectType, FloatConverter(false))
            .addTypeConverter(Date::class.java, DateTypeConverter(false))
            .addTypeConverter(Long::class.javaObjectType, LongConverter(false))
            .addTypeConverter(Long::class.javaPrimitiveType, LongConverter(false))
            .addTypeConverter(Int::class.javaObjectType, IntConverter(false))
            .addTypeConverter(Int::class.javaPrimitiveType, IntConverter(false))
            .addTypeConverter(Boolean::class.javaObjectType, BooleanConverter(false))
            .addTypeConverter(Boolean::class.javaPrimitiveType, BooleanConverter(false))
            .addTypeConverter(StringPath::class.java, StringPathTypeConverter(httpClient, this::interceptStringPath))
        // Runs after the default converters are added and before build, and only once, because the
        // property is lazy.
        interceptTikXml(builder)
        builder.build()
    }

    open fun interceptRetrofit(builder: Retrofit.Builder) {}

    open val retrofit: Retrofit by lazy {
        // Retrofit requires a base URL that ends with a slash, and relative endpoint paths resolve
        // under it.
        val builder = Retrofit.Builder()
            .baseUrl("http://data-host.example/data/")
            .addConverterFactory(TikXmlConverterFactory.create(tikXml))
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .client(httpClient)
        interceptRetrofit(builder)
        builder.build()
    }

}
