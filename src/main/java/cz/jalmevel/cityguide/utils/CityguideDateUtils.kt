/*
 * Turns event start and end dates into Czech display text and builds calendar-insert intents. Each
 * date-pair formatter joins a day part (a today or tomorrow name, or a long date), a time part
 * from getTimeString, and an end-day part that is added only when the end falls on another day.
 * Formatters are created lazily. One shared Calendar is reused, so getTimeString sets its time
 * before every field read.
 */
package cz.jalmevel.cityguide.utils

import android.content.Intent
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class CityguideDateUtils {

    companion object {

        /**
         * Czech locale is used by every formatter here, so the month names from fDATE come out in
         * Czech.
         */
        internal val localeCz = Locale("cs", "CZ");

        private val calendar = GregorianCalendar.getInstance();

        private val fDEFAULT : SimpleDateFormat by lazy {
            SimpleDateFormat("dd. MM. yyyy HH:mm", localeCz)
        }

        private val fDATE : SimpleDateFormat by lazy {
            SimpleDateFormat("dd. MMMM yyyy", localeCz)
        }

        private val fDATE_NUMBERS : SimpleDateFormat by lazy {
            SimpleDateFormat("dd. MM. yyyy", localeCz)
        }

        private val fTIME_ONLY_H: SimpleDateFormat by lazy {
            SimpleDateFormat ("HH", localeCz);
        }
        private val fTIME: SimpleDateFormat by lazy {
            SimpleDateFormat ("HH:mm", localeCz);
        }

        /**
         * Each end uses the dd. MM. yyyy HH:mm pattern; a null end becomes an empty string,
         * leaving only the separator on that side.
         */
        fun getFormattedDateInterval(start: Date?, end: Date?): String {
            return getFormattedDate(start) + " - " + getFormattedDate(end)
        }

        fun getFormattedDate(date: cz.jalmevel.cityguide.preparator.Date?): String {

            if (date?.startDate == null) {
                return appContext.getString(R.string.unknown_date)
            }

            // Today or tomorrow replaces the date; any other day falls back to fDATE, which gives
            // the day, the full month name and the year.
            var firstPart = getNameForNamedDay(date.startDate!!)

            if (firstPart == null) {
                firstPart = fDATE.format(date.startDate!!)
            }

            val secondPart = getTimeString(date.startDate!!, date.endDate)
            var thirdPart = ""
            // The end day is added only when DateUtils.isSame says start and end differ, and it
            // uses the numeric date pattern.
            date.endDate?.let {
                if (!DateUtils.isSame(date.startDate!!, it)) {
                    thirdPart = ", " + appContext.getString(R.string.duration_to_STRING_ARG, fDATE_NUMBERS.format(it))
                }
            }

            // Puts a space between the day part and the time part, and adds none when the day part
            // already ends in one.
            if (firstPart?.last() != ' ') firstPart += " "

            return firstPart +  secondPart + thirdPart
        }

        fun getFormattedDate(date: MpDates?): String {

            if (date?.startDate == null) {
                return appContext.getString(R.string.unknown_date)
            }

            var firstPart = getNameForNamedDay(date.startDate!!)

            if (firstPart == null) {
                firstPart = fDATE.format(date.startDate!!)
            }

            val secondPart = getTimeString(date.startDate!!, date.endDate)
            var thirdPart = ""
            date.endDate?.let {
                if (!DateUtils.isSame(date.startDate!!, it)) {
                    thirdPart = ", " + appContext.getString(R.string.duration_to_STRING_ARG, fDATE_NUMBERS.format(it))
                }
            }

            if (firstPart?.last() != ' ') firstPart += " "

            return firstPart +  secondPart + thirdPart
        }

        fun getFormattedDate(date: Date?): String {
            return if(date != null) fDEFAULT.format(date) else ""
        }

        /**
         * Only the first entry is formatted and later entries are ignored; an empty list gives the
         * unknown-date text.
         */
        fun getFormattedDate(dates: List<cz.jalmevel.cityguide.preparator.Date>): String {

            if (dates.isEmpty()) {
                return appContext.getString(R.string.unknown_date)
            }

            return getFormattedDate(dates.first())
        }

        /**
         * With no end, returns the start as HH:mm. Whole hours at both ends print hours only, plus
         * a space and the hours word: 10:00 and 12:00 give "10–12" plus the suffix. 10:30 and
         * 12:00 give "10:30–12:00". If both ends are at a day boundary, the result is empty. Equal
         * clock times print one value. A boundary start is dropped and the to prefix is used
         * instead. A boundary end is dropped and the from prefix is used, replacing the to prefix.
         */
        private fun getTimeString(date: Date, date2: Date? = null): String {
            var prefix = ""
            var midfix = "–"
            var suffix = ""
            var cal1MinutesString = ""
            var cal2MinutesString = ""
            var cal1Minutes = 0
            var cal1Hours = 0
            var cal2Minutes = 0
            var cal2Hours = 0
            var f: SimpleDateFormat

            if (date2 == null) {
                calendar.time = date
                return fTIME.format(date)
            } else {
                calendar.time = date
                cal1Minutes = calendar.get(Calendar.MINUTE)
                cal1Hours = calendar.get(Calendar.HOUR_OF_DAY)
                calendar.time = date2
                cal2Minutes = calendar.get(Calendar.MINUTE)
                cal2Hours = calendar.get(Calendar.HOUR_OF_DAY)

                // The whole-hour check needs both ends, so minutes on either end switch both ends
                // to HH:mm.
                if (cal1Minutes == 0 && cal2Minutes == 0) {
                    suffix = " " + appContext.getString(R.string.hours)
                    f = fTIME_ONLY_H
                } else {
                    f = fTIME
                }

                if (DateUtils.isStartOrEndOfDay(date) && DateUtils.isStartOrEndOfDay(date2)) {
                    return ""
                } else {
                    calendar.time = date
                    if (cal1Minutes == cal2Minutes && cal1Hours == cal2Hours) {
                        cal1MinutesString = f.format(date)
                        midfix = ""
                    } else {
                        if (DateUtils.isStartOrEndOfDay(date)) {
                            prefix = appContext.getString(R.string.to)
                            midfix = ""
                        } else {
                            cal1MinutesString = f.format(date)
                        }

                        calendar.time = date2
                        if (DateUtils.isStartOrEndOfDay(date2)) {
                            prefix = appContext.getString(R.string.from)
                            midfix = ""
                        } else {
                            cal2MinutesString = f.format(date2)
                        }
                    }
                }
            }

            return prefix + cal1MinutesString + midfix + cal2MinutesString + suffix
        }

        private fun getNameForNamedDay(date: Date): String? {
            // Today is checked with Android's platform DateUtils and tomorrow with the library
            // DateUtils. Any other day returns null, so callers fall back to a formatted date.
            return if (android.text.format.DateUtils.isToday(date.time)) {
                appContext.getString(R.string.today)
            } else if (DateUtils.isTommorow(date)) {
                appContext.getString(R.string.tomorrow)
            } else {
                null
            }
        }


        /**
         * Returns null when there is no start. A missing title falls back to the generic event
         * text, and missing text or place become empty strings.
         */
        fun addToCalIntent(item: ItemFull, date: cz.jalmevel.cityguide.preparator.Date): Intent? {
            if (date.startDate == null) return null;

            return IntentUtils.addToCalendar(
                item.title ?: appContext.getString(R.string.event),
                date.startDate!!,
                date.endDate,
                item.text ?: "",
                item.place ?: ""
            );
        }

        /**
         * Same as the overload above, except that the place comes from the item's nullable
         * location.
         */
        fun addToCalIntent(item: MPItem, date: MpDates): Intent? {
            if (date.startDate == null) return null;

            return IntentUtils.addToCalendar(
                item.title ?: appContext.getString(R.string.event),
                date.startDate!!,
                date.endDate,
                item.text ?: "",
                item.location?.place ?: ""
            );
        }

    }
}
