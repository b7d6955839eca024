/*
 * Room type converter pairs that each map null to null, so nullable columns round-trip. StringPath
 * is wrapped and unwrapped through its value, and Date converts through getTime.
 */
package cz.jalmevel.et_importer.data.converter

import androidx.room.TypeConverter
import cz.jalmevel.et_importer.data.type.StringPath
import java.util.Date

/**
 * Room type converters of the imported entities: StringPath is stored as its text, Date as epoch
 * milliseconds.
 */
class PreparatorConverter {

    @TypeConverter
    fun pathToString(path: StringPath?): String? {
        return path?.value
    }

    @TypeConverter
    fun stringToPath(value: String?): StringPath? {
        return value?.let { StringPath(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
}
