package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_importer.util.PreparatorUtils

import okhttp3.OkHttpClient

import timber.log.Timber

/**
 * Special type information for Tikxml interface, this one is used on StringPath type. The value passes
 * through the URL interceptor, the file behind it is downloaded into internal storage and the
 * intercepted value is kept in the StringPath.
 */
class StringPathTypeConverter(
    val client: OkHttpClient,
    val urlInterceptor: (String?) -> String
) : TypeConverter<StringPath> {
    override fun read(value: String?): StringPath {
        // The interceptor runs even for null input and its result is what gets stored, not the raw
        // value.
        val modifiedValue = urlInterceptor(value)

        // Download and save only for a non-blank address; failures are logged and the StringPath
        // is still returned.
        if (modifiedValue.isNotBlank()) {
            try {
                val inStream = PreparatorUtils.downloadFileWithDynamicUrlAsync(modifiedValue, client)
                if (inStream != null) {
                    // The intercepted address is passed as the storage key, matching the stored
                    // StringPath value.
                    PreparatorUtils.saveToInternalStorage(inStream, modifiedValue)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        return StringPath(modifiedValue)
    }

    override fun write(value: StringPath?): String? {
        return value?.value
    }
}
