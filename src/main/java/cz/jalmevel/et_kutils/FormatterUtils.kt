/*
 * Formats and parses dates with SimpleDateFormat patterns stored as string constants, several of
 * them built by templating shorter ones. dateToString and stringToDate share one cache of
 * formatters keyed by the pattern text joined with the locale. The first request for a pair
 * creates and stores a formatter, and later requests reuse it. A null input short-circuits to an
 * empty string or a null result.
 */
package cz.jalmevel.et_kutils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

object FormatterUtils {

    // JAVA formats
    val FMT_DAY_SHORT_NAME = "EEE"
    /**
     * EEEE gives the full weekday name and EEE the short one, both in the formatter's locale.
     */
    val FMT_DAY_FULL_NAME = "EEEE"
    val FMT_MONTH_FULL_NAME = "MMMM"
    val FMT_DD_MM_YYYY = "dd.MM.yyyy"
    val FMT_DD_MMM_YYYY = "dd. MMM. yyyy"   // 23. zář. 2021
    val FMT_D_MMM_YYYY = "d. MMM. yyyy"     // 6. říj. 2021
    val FMT_D_MMM = "d. MMM."               // 6. říj.
    /**
     * Templates expand when the object is initialised, so this becomes "EE dd.MM.yyyy".
     */
    val FMT_DSN_DD_MM_YYYY = "EE $FMT_DD_MM_YYYY"
    val FMT_DFN_DD_MM_YYYY = "$FMT_DAY_FULL_NAME $FMT_DD_MM_YYYY"
    val FMT_DFN_DD_MMMM_YYYY = "$FMT_DAY_FULL_NAME dd.$FMT_MONTH_FULL_NAME yyyy"
    val FMT_DD_MMMM_YYYY = "dd.$FMT_MONTH_FULL_NAME yyyy"
    val FMT_DD_MMMM = "dd.$FMT_MONTH_FULL_NAME"
    val FMT_D_MMMM = "d.$FMT_MONTH_FULL_NAME"
    val FMT_HH_MM_SS = "HH:mm:ss"
    val FMT_HH_MM = "HH:mm"
    val FMT_H_MM = "H:mm" // 6:00
    val FMT_EEEE_D_MMMM_YYYY_HH_MM = "EEEE d. MMMM yyyy HH:mm"   // sobota 4. září 2021 09:15
    val FMT_EEEE_DD_MMMM_YYYY_HH_MM = "EEEE dd. MMMM yyyy HH:mm" // sobota 04. září 2021 09:15
    val FMT_EEEE_DD_MMMM_YYYY_H_MM = "EEEE dd. MMMM yyyy H:mm"   // sobota 04. září 2021 15:10
    val FMT_EEEE_DD_MMMM_YYYY_PIPE_H_MM = "EEEE dd. MMMM yyyy | H:mm"   // sobota 04. září 2021 | 15:10
    val FMT_EEEE_DD_MMMM_PIPE_H_MM = "EEEE dd. MMMM | H:mm"   // sobota 04. září | 15:10
    val FMT_EEEE_DD_MMMM_YYYY = "EEEE dd. MMMM yyyy" // sobota 04. září 2021
    val FMT_EEEE_D_MMMM_YYYY = "EEEE d. MMMM yyyy" // sobota 4. září 2021
    val FMT_EEEE_D_MMMM_YYYY_PIPE_H_MM = "EEEE d. MMMM yyyy | H:mm" // sobota 4. září 2021 | 15:10

    val FMT_EEEE_D_MMM_YYYY = "EEEE d. MMM yyyy" // sobota 2. říj 2021
    val FMT_EEEE_D_MMM_YYYY_PIPE_H_MM = "EEEE d. MMM yyyy | H:mm" // sobota 2. říj 2021 | 15:05
    val FMT_EEEE_D_MMM = "EEEE d. MMM" // sobota 2. říj

    val FMT_EEEE_D_MMM_PIPE_H_MM = "EEEE d. MMM | H:mm" // sobota 2. říj | 15:00
    val FMT_EEEE_D_MMMM_PIPE_H_MM = "EEEE d. MMMM | H:mm" // sobota 4. září | 15:00
    val FMT_EEEE_DD_MMMM = "EEEE dd. MMMM" // sobota 16. října
    val FMT_EEEE_D_MMMM = "EEEE d. MMMM" // neděle 5. září
    val FMT_D_MMM_PIPE_H_MM = "d. MMM. | H:mm" // 1. říj. | 15:00
    val FMT_D_MMM_YYYY_PIPE_H_MM = "d. MMM. yyyy | H:mm" // 1. říj. 2021 | 15:00
    val FMT_DD_MMM_YYYY_HH_MM = "dd. MMM. yyyy HH:mm" // 11. lis. 2021 13:04  (měsíc zkratka)
    val FMT_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss" // 11.10.2021 13:04:00
    val FMT_D_M_YYYY_HH_MM_SS = "d.M.yyyy HH:mm:ss" // 5.7.2021 12:14:00 (zkrácené datum)
    val FMT_EEEE_D_M_YYYY_HH_MM = "EEEE d.M.yyyy HH:mm" // pondělí 5.7.2021 12:14
    val FMT_EEEE_HH_MM = "EEEE HH:mm" // sobota 12:14
    val FMT_D_M_YYYY_HH_MM = "d.M.yyyy HH:mm" // 1.1.2010 12:14
    /**
     * Holds only numeric fields, so its output does not depend on the locale.
     */
    val FMT_YYYY_MM_DD = "yyyy-MM-dd"
    val FMT_DD_M_YYYY = "dd.M.yyyy"
    val FMT_D_M_YYYY = "d. M. yyyy" //6. 2. 2012
    val FMT_EEEE_D_M_YYYY = "EEEE d. M. yyyy" //pondělí 6. 2. 2012


    /**
     * Returns "" when date is null; otherwise returns the output of the cached or newly created
     * formatter for this pattern and locale.
     */
    fun dateToString(date: Date?, pattern: String, forceLocal: Locale = Locale.getDefault()): String {
        var dateString = ""
        date?.let { dateTmp ->
            if (formaterHm.containsKey("$pattern$forceLocal")) {
                formaterHm["$pattern$forceLocal"]?.format(dateTmp)?.let {
                    dateString = it
                }
            } else {
                val formater = SimpleDateFormat(pattern, forceLocal)
                // The formatter is stored before use, so the next call with the same pattern and
                // locale skips construction.
                formaterHm["$pattern$forceLocal"] = formater
                formater.format(dateTmp)?.let {
                    dateString = it
                }
            }
        }
        return dateString
    }

    /**
     * Unparseable text makes SimpleDateFormat.parse throw ParseException, which reaches the
     * caller; a null dateStr returns null without parsing.
     */
    @Throws(ParseException::class)
    fun stringToDate(dateStr: String?, pattern: String, forceLocal: Locale = Locale.getDefault()): Date? {
        var date: Date? = null
        dateStr?.let { dateString ->
            if (formaterHm.containsKey("$pattern$forceLocal")) {
                formaterHm["$pattern$forceLocal"]?.parse(dateString)?.let {
                    date = it
                }
            } else {
                val formater = SimpleDateFormat(pattern, forceLocal)
                formaterHm["$pattern$forceLocal"] = formater
                formater.parse(dateString)?.let {
                    date = it
                }
            }
        }
        return date
    }

    // Cache of formatters keyed by pattern + locale
    val formaterHm: HashMap<String, SimpleDateFormat> by lazy { HashMap<String, SimpleDateFormat>() }
}
