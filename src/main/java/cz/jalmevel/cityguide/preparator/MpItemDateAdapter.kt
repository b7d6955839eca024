/*
 * Moshi adapter that reads and writes dates as dd.MM.yyyy HH:mm:ss text. A single SimpleDateFormat
 * is shared, and because that class is not thread-safe, every use of it is synchronized on it.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MpItemDateAdapter : JsonAdapter<Date>() {
    companion object {
        const val SERVER_FORMAT = "dd.MM.yyyy HH:mm:ss"
    }

    /**
     * Parses and formats in the device's default time zone.
     */
    private val dateFormat = SimpleDateFormat(SERVER_FORMAT, Locale.getDefault())

    @FromJson
    override fun fromJson(reader: JsonReader): Date? {
        // Any failure, such as a non-string value or text not in SERVER_FORMAT, yields null
        // instead of throwing.
        return try {
            val dateAsString = reader.readJsonValue() as String

            synchronized(dateFormat) {
                dateFormat.parse(dateAsString)
            }
        } catch (e: Exception) {
            null
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Date?) {
        value?.let {
            synchronized(dateFormat) {
                writer.value(dateFormat.format(it))
            }
        }
    }
}
