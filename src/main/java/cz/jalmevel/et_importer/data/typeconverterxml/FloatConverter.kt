/*
 * Tikxml converter for nullable Float. Null or empty text reads as null, and parse failures throw
 * only in strict mode; otherwise they are logged and read as null.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import timber.log.Timber

class FloatConverter(val strict: Boolean = false) : TypeConverter<Float?> {
    override fun write(value: Float?): String? {
        return value?.toString()
    }

    override fun read(value: String?): Float? {
        return if (value.isNullOrEmpty()) {
            null
        } else{
            try {
                value.toFloat()
            } catch (e: NumberFormatException) {
                if (strict) {
                    // Keeps the part of the parser message after "input string: ", so a comma
                    // decimal like "1,5" fails parsing and is reported as the quoted "1,5".
                    throw Exception("Neplatný datový typ pro hodnotu: ${e.message?.split("input string: ")?.lastOrNull()} (nejedná se o Float)")
                } else
                    Timber.e(e)
                null
            } catch(e: Exception) {
                if (strict) throw e else Timber.e(e)
                null
            }
        }
    }
}
