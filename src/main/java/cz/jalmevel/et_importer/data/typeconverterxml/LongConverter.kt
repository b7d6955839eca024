/*
 * Converts XML text to nullable Long in the same way as the other number converters. In strict
 * mode it also records each successfully parsed value in a list that the companion object shares
 * across all instances. lastConverted turns that list into readable text.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import cz.jalmevel.et_importer.R
import cz.jalmevel.et_kutils.appContext

import timber.log.Timber

class LongConverter(val strict: Boolean = false) : TypeConverter<Long?> {
    override fun write(value: Long?): String? {
        return value?.toString()
    }

    override fun read(value: String?): Long? {
        return if (value.isNullOrEmpty()) {
            null
        } else{
            try {
                val ret= value.toLong()
                // Only strict reads are recorded, and the newest value is always inserted first.
                if (strict) add(ret)
                ret
            } catch (e: NumberFormatException) {
                if (strict) {
                    throw Exception("Neplatný datový typ pro hodnotu: ${e.message?.split("input string: ")?.lastOrNull()} (nejedná se o Long)")
                } else
                    Timber.e(e)
                null
            } catch(e: Exception) {
                if (strict) throw e else Timber.e(e)
                null
            }
        }
    }

    companion object {
        private val lastConvertedLongs = mutableListOf<Long>()

        private fun add(guid: Long?) {
            if (guid == null) return
            // Trims only when the list already holds more than 10 entries, so it grows to 11 at
            // most. At 10 entries the new value makes 11; at 11 the oldest is dropped before the
            // insert.
            if (lastConvertedLongs.size > 10) lastConvertedLongs.removeAt(10)
            lastConvertedLongs.add(0, guid)
        }

        /**
         * Lists the recorded values one per line under the last_converted_long_IM text, or returns
         * no_converted_long_IM when nothing is recorded.
         */
        val lastConverted: String
            get() = if (lastConvertedLongs.isNotEmpty())
                appContext.getString(R.string.last_converted_long_IM) + ":\n${lastConvertedLongs.joinToString(separator = "\n")}"
            else appContext.getString(R.string.no_converted_long_IM)
    }
}
