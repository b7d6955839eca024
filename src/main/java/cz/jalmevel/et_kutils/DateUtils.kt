package cz.jalmevel.et_kutils

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DateUtils {

    companion object {

        enum class DateCompareMode {
            EQUAL, // date1 == date2
            AFTER, // date1 > date2
            BEFORE, // date1 < date2
            AFTER_OR_EQUAL, // date1 >= date2
            BEFORE_OR_EQUAL, // date1 <= date2
        }

        /**
         * One shared calendar is overwritten by every call, so these functions are not safe to
         * call from several threads at once.
         */
        private val calendar: Calendar = GregorianCalendar.getInstance()

        /**
         * Only the calendar day is compared, in the default time zone; time of day is ignored.
         */
        private fun compare(date: Date, addDays: Int, compareDate: Date, compareMode: DateCompareMode): Boolean {
            calendar.time = date
            // DAY_OF_YEAR addition rolls into the next or previous year, so Dec 31 plus 1 gives
            // Jan 1 of the next year.
            calendar.add(Calendar.DAY_OF_YEAR, addDays)
            val dateDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            val dateYear = calendar.get(Calendar.YEAR)


            calendar.time = compareDate
            val compareDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            val compareYear = calendar.get(Calendar.YEAR)

            // Year is compared first because day of year restarts each January.
            return when (compareMode) {
                DateCompareMode.EQUAL -> dateYear == compareYear && dateDayOfYear == compareDayOfYear
                DateCompareMode.AFTER -> dateYear > compareYear || (dateYear == compareYear && dateDayOfYear > compareDayOfYear)
                DateCompareMode.AFTER_OR_EQUAL -> dateYear > compareYear || (dateYear == compareYear && dateDayOfYear >= compareDayOfYear)
                DateCompareMode.BEFORE -> dateYear < compareYear || (dateYear == compareYear && dateDayOfYear < compareDayOfYear)
                DateCompareMode.BEFORE_OR_EQUAL -> dateYear < compareYear || (dateYear == compareYear && dateDayOfYear <= compareDayOfYear)
            }
        }

        /**
         * Compares if given date is the same as other
         * @param date date to compare
         * @param compareDate date that will be compared with primary date
         * @param addDays optional value that will be added to primary date
         */
        fun isSame(date: Date, compareDate: Date = Date(), addDays: Int = 0): Boolean {
            return this.compare(date, addDays, compareDate, DateCompareMode.EQUAL)
        }

        /**
         * Compares if given date is after of another
         * @param date date to compare
         * @param compareDate date that will be compared with primary date
         * @param addDays optional value that will be added to primary date
         */
        fun isAfter(date: Date, compareDate: Date = Date(), addDays: Int = 0): Boolean {
            return this.compare(date, addDays, compareDate, DateCompareMode.AFTER)
        }

        /**
         * Compares if given date is the same or after of another
         * @param date date to compare
         * @param compareDate date that will be compared with primary date
         * @param addDays optional value that will be added to primary date
         */
        fun isSameOrAfter(date: Date, compareDate: Date = Date(), addDays: Int = 0): Boolean {
            return this.compare(date, addDays, compareDate, DateCompareMode.AFTER_OR_EQUAL)
        }

        /**
         * Compares if given date is before of another
         * @param date date to compare
         * @param compareDate date that will be compared with primary date
         * @param addDays optional value that will be added to primary date
         */
        fun isBefore(date: Date, compareDate: Date = Date(), addDays: Int = 0): Boolean {
            return this.compare(date, addDays, compareDate, DateCompareMode.BEFORE)
        }

        /**
         * Compares if given date is the same or before of another
         * @param date date to compare
         * @param compareDate date that will be compared with primary date
         * @param addDays optional value that will be added to primary date
         */
        fun isSameOrBefore(date: Date, compareDate: Date = Date(), addDays: Int = 0): Boolean {
            return this.compare(date, addDays, compareDate, DateCompareMode.BEFORE_OR_EQUAL)
        }

        /**
         * Returns if given date is tomorrow
         * @param date date to compare
         */
        fun isTommorow(date: Date): Boolean {
            // Shifting the date back one day and matching today means the date is tomorrow.
            return this.isSame(date, Date(), -1)
        }

        /**
         * Adds/Substracts n days from given date
         */
        fun addXdays(date: Date, addDays: Int): Date {
            calendar.time = date
            calendar.add(Calendar.DAY_OF_YEAR, addDays)
            // Returns a new Date from the calendar; the passed date keeps its value.
            return calendar.time
        }

        /**
         * Returns if time of given date is end or beginning of a day (00:00 and 23:59)
         */
        fun isStartOrEndOfDay(date: Date): Boolean {
            calendar.time = date
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            val isDayStart = hour == 0 && minute == 0;
            // Only the minute is checked, so any time from 23:59:00 to 23:59:59 counts as end of
            // day.
            val isDayEnd = hour == 24 - 1 && minute == 60 - 1

            return isDayStart || isDayEnd
        }

        /**
         * Returns beginning of day
         */
        fun getStartOfDay(date: Date): Date {
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Seconds and milliseconds are cleared too, so 10:30:45 becomes 00:00:00 on the same
            // day.
            return calendar.time
        }

    }
}

/**
 * Each extension passes straight to DateUtils; compareDate defaults to the current time at call,
 * and addDays defaults to zero.
 */
fun Date.isSameDay(compareDate: Date = Date(), addDays: Int = 0) = DateUtils.isSame(this, compareDate, addDays)

fun Date.isAfter(compareDate: Date = Date(), addDays: Int = 0) = DateUtils.isAfter(this, compareDate, addDays)

fun Date.isSameOrAfter(compareDate: Date = Date(), addDays: Int = 0) = DateUtils.isSameOrAfter(this, compareDate, addDays)

fun Date.isBefore(compareDate: Date = Date(), addDays: Int = 0) = DateUtils.isBefore(this, compareDate, addDays)

fun Date.isSameOrBefore(compareDate: Date = Date(), addDays: Int = 0) = DateUtils.isSameOrBefore(this, compareDate, addDays)

/**
 * Takes no arguments; the check is done by DateUtils against the current date.
 */
fun Date.isTommorow() = DateUtils.isTommorow(this)

fun Date.addXdays(addDays: Int) = DateUtils.addXdays(this, addDays)

fun Date.isStartOrEndOfDay() = DateUtils.isStartOrEndOfDay(this)

fun Date.getStartOfDay() = DateUtils.getStartOfDay(this)
