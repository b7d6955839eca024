// A working replacement for retrofit_progress's ProgressConverterFactory (pl.gumyns
// retrofit-progress). Written here because that library is not served on Maven Central here.
package pl.gumyns.retrofit_progress

import pl.gumyns.retrofit_progress.annotation.DownloadProgress
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Turns a @DownloadProgress listener parameter into the header value: the listener goes into
 * [pool] and its id is what Retrofit sends, for [ProgressInterceptor] to find. A null listener
 * sends no header, so that call reports nothing.
 */
class ProgressConverterFactory(private val pool: ProgressListenerPool) : Converter.Factory() {

    override fun stringConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, String>? {
        if (annotations.none { it is DownloadProgress }) return null
        if (type !is Class<*> || !ProgressListener::class.java.isAssignableFrom(type)) return null
        return Converter<ProgressListener, String> { listener -> pool.add(listener) }
    }
}
