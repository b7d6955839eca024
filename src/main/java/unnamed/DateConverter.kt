/*
 * Turns optional start and end Dates into Czech-language display strings for event dates, and
 * checks whether a three-entry date list forms one continuous span. The public string function
 * picks a builder by DateFormat. Each builder joins a date part with a time part. The date part
 * comes from shortDateString or longDateString, which swap in Format.today or Format.tomorrow. The
 * time part comes from shortTimeString or longTimeString, built from the Format words. Day
 * comparisons, day shifts and the midnight test all run through the single companion calendar, so
 * each helper sets its time before reading from it, and all callers share that one instance.
 */
package unnamed

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class DateConverter {
    /**
     * Callers of string choose one of these, and each value maps to exactly one builder;
     * releaseDate is the only one that leaves out times and gives dates only.
     */
    enum class DateFormat {
        shortWithTime,
        shortWithTimeContinuous,
        longWithTime,
        longWithTimeContinuous,
        releaseDate
    }

    /**
     * Patterns for SimpleDateFormat and the words placed between formatted parts; the patterns are
     * formatted with a Czech locale, so E and EEEE give Czech day names.
     */
    object Format {
        const val dayShort = "E d. M."
        const val dayLong = "d. M. yyyy"
        const val dayLongWithDayName = "EEEE d. M. yyyy"
        const val time = "H:mm"
        const val today = "dnes"
        const val tomorrow = "zítra"
        const val always = "vždy"

        const val to = "do"
        const val from = "od"
        const val until = "až"
        const val lastsTo = "trvá $to"
        const val wholeDay = "po celý den"
    }

    companion object {
        /**
         * Shared by isDayAfter, addXdays, isStartOrEndOfDay and getStartOfDay; it is created with
         * the default time zone, so day boundaries follow the device's zone.
         */
        val calendar: Calendar = GregorianCalendar.getInstance()

        /**
         * Funkce pro převod DateTimeInterval
         */
        fun string(startDate: Date?, endDate: Date?, format: DateFormat = DateFormat.shortWithTime) =
            when (format) {
                DateFormat.longWithTime -> longStringWithTime(startDate, endDate)
                DateFormat.longWithTimeContinuous -> longContinuousStringWithTime(startDate, endDate)
                DateFormat.shortWithTime -> shortStringWithTime(startDate, endDate)
                DateFormat.shortWithTimeContinuous -> shortContinuousStringWithTime(startDate, endDate)
                DateFormat.releaseDate -> longString(startDate, endDate)
            }

        /**
         * Zjisti jestli je zaznam spojity
         */
        fun isContinuous(dates: List<cz.jalmevel.cityguide.preparator.Date>): Boolean {
            // Only exactly three entries can qualify: a partial first day, one whole middle day
            // and a partial last day; any other count, including an empty list, gives false.
            if (dates.size != 3) return false

            val firstDateStart = dates.firstOrNull()?.startDate
            val firstDateEnd = dates.firstOrNull()?.endDate
            val endDayStart = dates.lastOrNull()?.startDate
            val endDayEnd = dates.lastOrNull()?.endDate
            val middleDayStart = dates[1].startDate
            val middleDayEnd = dates[1].endDate

            // Any missing boundary rules the list out.
            if (firstDateStart == null || firstDateEnd == null || endDayStart == null || endDayEnd == null || middleDayStart == null || middleDayEnd == null) return false

            // Returns false when any of the four inner boundaries is not midnight (00:00 or
            // 23:59 per isStartOrEndOfDay). All four boundaries must be at midnight to pass this
            // check.
            if (!firstDateEnd.isMidnight() || !middleDayStart.isMidnight() || !middleDayEnd.isMidnight() || !endDayStart.isMidnight()) return false

            // Example: the first entry starts 1.5. at 18:00, the middle one runs 2.5. 00:00–23:59,
            // and the last ends 3.5. at 14:00. Shifting the first start forward one day and the
            // last end back one day both land on 2.5., so the list is continuous. Only calendar
            // days are compared, so the times on these shifted values do not matter.
            val startDayWithOneDay = addXdays(firstDateStart, 1)
            val endDayMinusOneDay = addXdays(endDayEnd, -1)

            if (middleDayStart.isSameDayAs(startDayWithOneDay) && middleDayEnd.isSameDayAs(endDayMinusOneDay)) return true

            return false
        }

        /**
         * Na vystupu by mel byt zacatek a konec
         */
        fun compressedContinuous(dates: List<cz.jalmevel.cityguide.preparator.Date>): List<Date>? {
            // Does not test continuity itself. It keeps the first entry's start and the last
            // entry's end and drops the middle entry. It returns null for any size but three, or
            // when either of those two values is missing.
            if (dates.size != 3) return null

            val temp = mutableListOf<Date>()
            val first = dates.firstOrNull()?.startDate
            val last = dates.lastOrNull()?.endDate
            if (first == null || last == null) return null
            temp.add(first)
            temp.add(last)

            return temp
        }

        /**
         * Builds a new SimpleDateFormat on each call; a null pattern falls back to Format.dayLong.
         */
        private fun dateFormatter(format: String?) = SimpleDateFormat(format ?: Format.dayLong, Locale("cs", "CZ"))

        /**
         * A null date gives null, which the time builders use to tell a missing bound from a
         * present one.
         */
        private fun string(date: Date?, format: String): String? =
            if (date != null) {
                dateFormatter(format).format(date)
            } else {
                null
            }

        /**
         * A same-day range gives the date and then the time. For example, 14:00 and 16:00 on a day
         * that is neither today nor tomorrow give the dayShort date followed by 14:00-16:00.
         * Different days put the start date and the time pair first, then Format.lastsTo with the
         * end date. With only one bound, that bound's date is used and the time part is built with
         * the other side null.
         */
        private fun shortStringWithTime(startDate: Date?, endDate: Date?): String {

            return when {
                startDate == null && endDate == null -> appContext.getString(R.string.unknown_date)
                startDate != null && endDate != null ->
                    if (startDate.isSameDayAs(endDate)) {
                        val dayString = shortDateString(startDate)
                        val time = shortTimeString(startDate, endDate)

                        "$dayString $time"
                    } else {
                        val startString = shortDateString(startDate)
                        val endString = shortDateString(endDate)
                        val sTime = shortTimeString(startDate, endDate)

                        "$startString $sTime, ${Format.lastsTo} $endString"
                    }
                startDate != null -> {
                    val dayString = shortDateString(startDate)
                    val time = shortTimeString(startDate, null)

                    "$dayString $time"
                }
                endDate != null -> {
                    val dayString = shortDateString(endDate)
                    val time = shortTimeString(null, endDate)

                    "$dayString $time"
                }
                else -> ""
            }
        }

        /**
         * Works like shortStringWithTime but with long dates. Across days it reads start date,
         * Format.until, end date, Format.always, then one time phrase built from both bounds. For
         * example, 10:00 and 12:00 give Format.from 10:00 Format.to 12:00 at the end.
         */
        private fun longStringWithTime(startDate: Date?, endDate: Date?): String {
            return when {
                startDate == null && endDate == null -> appContext.getString(R.string.unknown_date)
                startDate != null && endDate != null ->
                    if (startDate.isSameDayAs(endDate)) {
                        val dayString = longDateString(startDate)
                        val time = longTimeString(startDate, endDate)

                        "$dayString $time"
                    } else {
                        val startString = longDateString(startDate)
                        val endString = longDateString(endDate)
                        val sTime = longTimeString(startDate, endDate)

                        "$startString ${Format.until} $endString ${Format.always} $sTime"
                    }
                startDate != null -> {

                    val dayString = longDateString(startDate)
                    val time = longTimeString(startDate, null)

                    "$dayString $time"
                }
                endDate != null -> {
                    val dayString = longDateString(endDate)
                    val time = longTimeString(null, endDate)

                    "$dayString $time"
                }
                else -> ""
            }
        }

        /**
         * Gives dates with no times; a same-day range collapses to a single long date.
         */
        private fun longString(startDate: Date?, endDate: Date?): String =
            when {
                startDate == null && endDate == null -> appContext.getString(R.string.unknown_date)
                startDate != null && endDate != null ->
                    if (startDate.isSameDayAs(endDate)) {
                        longDateString(startDate)
                    } else {
                        val startString = longDateString(startDate)
                        val endString = longDateString(endDate)

                        "$startString ${Format.until} $endString"
                    }
                startDate != null -> {
                    longDateString(startDate)
                }
                endDate != null -> {
                    longDateString(endDate)
                }
                else -> ""
            }

        /**
         * Each bound keeps its own time here. The start is formatted as a lone start and the end
         * as a lone end, so 18:00 and 14:00 give Format.from 18:00 and Format.to 14:00. If either
         * bound is missing, the result is the unknown_date resource text.
         */
        private fun longContinuousStringWithTime(startDate: Date?, endDate: Date?): String =
            if (startDate != null && endDate != null) {
                val startString = longDateString(startDate)
                val endString = longDateString(endDate)
                val startTime = longTimeString(startDate, null)
                val endTime = longTimeString(null, endDate)

                "$startString $startTime ${Format.until} $endString $endTime"
            } else {
                appContext.getString(R.string.unknown_date)
            }

        /**
         * Uses short dates but long-style time phrases, so start and end each read as a
         * Format.from or Format.to phrase rather than a hyphenated range.
         */
        private fun shortContinuousStringWithTime(startDate: Date?, endDate: Date?): String =
            if (startDate != null && endDate != null) {
                val startString = shortDateString(startDate)
                val endString = shortDateString(endDate)
                val startTime = longTimeString(startDate, null)
                val endTime = longTimeString(null, endDate)

                "$startString $startTime ${Format.until} $endString $endTime"
            } else {
                appContext.getString(R.string.unknown_date)
            }

        /**
         * Today and tomorrow replace the date entirely here, while longDateString keeps the date
         * after the word.
         */
        private fun shortDateString(date: Date): String =
            when {
                date.isToday() -> Format.today
                date.isTomorrow() -> Format.tomorrow
                else -> dateFormatter(Format.dayShort).format(date)
            }

        private fun longDateString(date: Date): String =
            when {
                date.isToday() -> "${Format.today} ${dateFormatter(Format.dayLong).format(date)}"
                date.isTomorrow() -> "${Format.tomorrow} ${dateFormatter(Format.dayLong).format(date)}"
                else -> dateFormatter(Format.dayLongWithDayName).format(date)
            }

        /**
         * A time of 00:00 or 23:59 counts as any time, through isMidnight. Both times specific
         * gives from start to end. A start at any time with a specific end gives to end. A
         * specific start with an end at any time gives from start, so 10:00 and 23:59 give from
         * 10:00. Both at any time, or a lone bound at any time, gives Format.wholeDay. No bounds
         * gives an empty string. The !! calls rely on string returning non-null only for a
         * non-null date.
         */
        private fun longTimeString(startDate: Date?, endDate: Date?): String {
            val startString = string(startDate, Format.time)
            val value = if (startString != null) { // start
                val endString = string(endDate, Format.time)

                if (endString != null) { // end
                    if (startDate!!.isMidnight()) { // start je kdykoliv
                        if (!endDate!!.isMidnight()) { // ale end neni, jen konkretni cas
                            "${Format.to} $endString"
                        } else { // end je taky kdykoliv
                            Format.wholeDay
                        }
                    } else { // start je konkretni cas
                        if (endDate!!.isMidnight()) { // ale end je kdykoliv
                            "${Format.from} $startString"
                        } else {
                            "${Format.from} $startString ${Format.to} $endString"
                        }
                    }
                } else { // start
                    if (!startDate!!.isMidnight()) {
                        "${Format.from} $startString"
                    } else {
                        Format.wholeDay
                    }
                }
            } else { // end
                val endString = string(endDate, Format.time)

                if (endString != null) {
                    if (endDate!!.isMidnight()) {
                        Format.wholeDay
                    } else {
                        "${Format.to} $endString"
                    }
                } else {
                    ""
                }
            }
            return value
        }

        /**
         * Follows the same case table as longTimeString, except when both times are specific. Then
         * it gives a bare range such as 14:00-16:00, or a single time when both format alike, so
         * 18:00 and 18:00 give 18:00.
         */
        private fun shortTimeString(startDate: Date?, endDate: Date?): String {
            val startString = string(startDate, Format.time)
            val value = if (startString != null) { // start
                val endString = string(endDate, Format.time)

                if (endString != null) {
                    if (startDate!!.isMidnight()) { // start je kdykoliv
                        if (!endDate!!.isMidnight()) { // ale end neni, jen konkretni cas
                            "${Format.to} $endString"
                        } else { // end je taky kdykoliv
                            Format.wholeDay
                        }
                    } else {
                        if (endDate!!.isMidnight()) {
                            "${Format.from} $startString"
                        } else {

                            if (startString == endString) startString
                            else "$startString-$endString"
                        }
                    }
                } else {
                    if (!startDate!!.isMidnight()) {
                        "${Format.from} $startString"
                    } else {
                        Format.wholeDay
                    }
                }
            } else { // end
                val endString = string(endDate, Format.time)

                if (endString != null) {
                    if (endDate!!.isMidnight()) {
                        Format.wholeDay
                    } else {
                        "${Format.to} $endString"
                    }
                } else {
                    ""
                }
            }
            return value
        }

        @Deprecated("Pouzivej DateUtils z et-kutils")
        fun isDayAfter(date: Date, addDays: Int, compareDate: Date = Date()): Boolean {
            // Compares calendar days, not 24-hour spans. compareDate is shifted by addDays, then
            // the day of year and the year must both match date. The shift rolls across years, so
            // 1 Jan matches 31 Dec of the year before with addDays 1. The default compareDate is
            // taken fresh at each call.
            calendar.time = date
            val dateDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            val dateYear = calendar.get(Calendar.YEAR)

            calendar.time = compareDate
            calendar.add(Calendar.DATE, addDays)
            val tommorowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            val tommorowYear = calendar.get(Calendar.YEAR)

            return dateDayOfYear == tommorowDayOfYear && dateYear == tommorowYear
        }

        @Deprecated("Pouzivej DateUtils z et-kutils")
        fun addXdays(date: Date, addDays: Int): Date {
            // Returns the calendar's time after the shift; the shared calendar holds this value
            // until the next helper call.
            calendar.time = date
            calendar.add(Calendar.DATE, addDays)

            return calendar.time
        }

        @Deprecated("Pouzivej DateUtils z et-kutils")
        fun isStartOrEndOfDay(date: Date): Boolean {
            calendar.time = date

            // Seconds are ignored, so 23:59:30 also counts as the end of the day.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val min = calendar.get(Calendar.MINUTE)

            val isDayStart = hour == 0 && min == 0
            val isDayEnd = hour == 23 && min == 59

            return isDayStart || isDayEnd
        }

        @Deprecated("Pouzivej DateUtils z et-kutils")
        fun getStartOfDay(date: Date): Date {
            calendar.time = date
            // Only the hour and minute are reset; seconds and milliseconds stay as they were in
            // date.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)

            return calendar.time
        }
    }
}
