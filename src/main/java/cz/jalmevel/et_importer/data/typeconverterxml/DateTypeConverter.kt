/*
 * Converts XML text to Date and back using the format from Adat.createDateFormat, which is built
 * lazily once per converter instance. Blank text reads as null. Unparsable text raises an error in
 * strict mode; otherwise it is logged and replaced with the current time.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter

import java.text.SimpleDateFormat
import java.util.Date

import timber.log.Timber

/**
 * Date type information for Tikxml interface. - pro přečtení daného typu z XML
 */
class DateTypeConverter(val strict: Boolean = false) : TypeConverter<Date?> {
    private val df: SimpleDateFormat by lazy { Adat.createDateFormat() }

    override fun read(value: String?): Date? {
        var date: Date?
        if (value != null && value.isBlank()) {
            return null
        }
        try{
            date = df.parse(value)
        } catch (e: Exception){
            if (strict) throw Exception(e.message + " Podporovaný formát je dd.MM.yyyy HH:mm:ss") else Timber.e(e)
            date = Date()
        }
        return date
    }

    override fun write(value: Date?): String {
        return df.format(value)
    }
}
