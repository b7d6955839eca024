/*
 * Kotlin extension shortcuts over FormatterUtils; JvmName fixes the Java class name these
 * functions compile into.
 */
@file:JvmName("FormatterutilsKt")

package cz.jalmevel.et_kutils

import java.util.Date
import java.util.Locale

fun String?.toDate(pattern: String, forceLocal: Locale = Locale.getDefault()): Date? {
    return try {
        FormatterUtils.stringToDate(this, pattern, forceLocal)
    } catch (e: Exception) {
        null
    }
}

fun Date?.toString(pattern: String, forceLocal: Locale = Locale.getDefault()): String {
    return FormatterUtils.dateToString(this, pattern, forceLocal)
}
