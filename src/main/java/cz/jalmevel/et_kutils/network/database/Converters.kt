/*
 * Converts values that Room cannot store in one column. String lists, string sets and date lists
 * become a single string joined with DELIMITER, and a Date becomes its epoch-millisecond Long.
 * Each read converter has a matching write converter, and both must split and join on the same
 * DELIMITER. Null or blank text reads back as an empty collection, and a null collection is
 * written as an empty string, so null and empty become the same after a round trip.
 */
package cz.jalmevel.et_kutils.network.database

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

/**
 * Object converter pro integraci datových typů, které de facto databáze nezvládají (například list).
 */
class Converters {

    // Moshi adapter
    var moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Delimiter, který při ukládání a dekódování listů seperuje elementy.
    val DELIMITER = "¡"

    //////////////////////////////////////////////////////////////////////
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!//
    //////////////////////////////////////////////////////////////////////

    @TypeConverter
    fun stringToStringList(data: String?): List<String> {
        // A blank column returns an empty list rather than the single empty element that split
        // would produce.
        if (data == null || data.isBlank()){
            return listOf()
        }

        // Elements must not contain DELIMITER, since a stored "a¡b" reads back as the two elements
        // "a" and "b".
        return data.split(DELIMITER).toList()
    }

    @TypeConverter
    fun stringListToString(list: List<String>?) : String{
        if (list != null) {
            // An empty list also yields "", which stringToStringList turns back into an empty
            // list.
            return list.joinToString(DELIMITER)
        }
        return ""
    }

    //////////////////////////////////////////////////////////////////////
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!//
    //////////////////////////////////////////////////////////////////////

    @TypeConverter
    fun toStringSet(data: String?): Set<String> {
        if (data == null || data.isBlank()){
            return setOf()
        }

        // toSet drops duplicates, so a stored "a¡a¡b" reads back as the set {a, b}.
        return data.split(DELIMITER).toSet()
    }

    @TypeConverter
    fun fromStringSet(set: Set<String>?) : String{
        if (set != null) {
            // Elements are joined in the set's own iteration order.
            return set.toList().joinToString(DELIMITER)
        }
        return ""
    }

    //////////////////////////////////////////////////////////////////////
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!//
    //////////////////////////////////////////////////////////////////////

    @TypeConverter
    fun toDateList(data: String?): List<Date> {
        if (data == null || data.isBlank()){
            return listOf()
        }

        // Each element must be decimal epoch milliseconds, for example "0¡1000" gives the epoch
        // and one second later. A non-numeric element makes toLong throw NumberFormatException.
        return data.split(DELIMITER).toList().map { Date(it.toLong()) }
    }

    @TypeConverter
    fun fromDateList(list: List<Date>?) : String{
        if (list != null) {
            // Dates are written as Date.time in milliseconds, which is the format toDateList
            // parses back.
            return list.map { it.time.toString() }.joinToString(DELIMITER)
        }
        return ""
    }

    //////////////////////////////////////////////////////////////////////
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!//
    //////////////////////////////////////////////////////////////////////

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A single Date column is stored as its millisecond Long, and null stays null in both
        // directions.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

}
