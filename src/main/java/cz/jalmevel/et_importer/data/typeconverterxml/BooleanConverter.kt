/*
 * Tikxml converter between XML text and nullable Boolean. Null or empty text reads as null, any
 * other text goes through Kotlin toBoolean, and write returns the value's string or null.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import timber.log.Timber

class BooleanConverter(val strict: Boolean = false) : TypeConverter<Boolean?> {
    override fun write(value: Boolean?): String? {
        return value?.toString()
    }
    override fun read(value: String?): Boolean? {
        return if (value.isNullOrEmpty()) {
            null
        } else try {
            // Only "true" in any letter case gives true; any other text, such as "yes" or "1",
            // gives false.
            value.toBoolean()
        } catch (e: NumberFormatException) {
            if (strict) {
                throw Exception("Neplatný datový typ pro hodnotu: ${e.message?.split("input string: ")?.lastOrNull()} (nejedná se o Boolean)")
            } else
                Timber.e(e)
            null
        } catch(e: Exception) {
            if (strict) throw e else Timber.e(e)
            null
        }
    }
}
