/*
 * Follows the Float converter's scheme for nullable Int. Empty or null text gives null, and bad
 * text throws only when strict; otherwise it is logged and read as null.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import timber.log.Timber

class IntConverter(val strict: Boolean = false) : TypeConverter<Int?> {
    override fun write(value: Int?): String? {
        return value?.toString()
    }

    override fun read(value: String?): Int? {
        return if (value.isNullOrEmpty()) {
            null
        } else{
            try {
                // Values outside the Int range, such as "3000000000", also fail here and take the
                // NumberFormatException branch.
                value.toInt()
            } catch (e: NumberFormatException) {
                if (strict) {
                    throw Exception("Neplatný datový typ pro hodnotu: ${e.message?.split("input string: ")?.lastOrNull()} (nejedná se o Int)")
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
