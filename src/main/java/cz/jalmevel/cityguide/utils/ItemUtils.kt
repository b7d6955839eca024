package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.isSameDayAs
import unnamed.isToday
import unnamed.isTomorrow

/**
 * Helpers for building the date subtitle of an item.
 */
class ItemUtils {
    companion object {

        /**
         * Keeps dates that end after now, or that have no end but a start that is the same as or
         * after now. A null list gives null.
         */
        fun getRelevantDates(itemDates: List<Date>?): List<Date>? {
            return itemDates
                    ?.filter {
                        // its not currently ended and is in future or is currently running
                        (it.endDate != null && it.endDate!!.after(java.util.Date()))
                                // has no end date, begins in future
                                || it.endDate == null && it.startDate != null && DateUtils.isSameOrAfter(it.startDate!!)
                    }
        }

        /**
         * got all dates, find the one we should show as a subtitle
         */
        fun getDateSubtitleString(dates: List<Date>?): String? {
            val relDates = getRelevantDates(dates)

            val firstDate = relDates?.firstOrNull()
            val lastDate = relDates?.lastOrNull()

            val firstDateStart = firstDate?.startDate;
            val firstDateEnd = firstDate?.endDate;
            val lastDateStart = lastDate?.startDate;
            val lastDateEnd = lastDate?.endDate;

            // Both the first and the last relevant date need a start and an end, otherwise no
            // subtitle is shown.
            if (firstDate == null || lastDate == null
                || firstDateStart == null || firstDateEnd == null
                || lastDateStart == null || lastDateEnd == null) {
                return null
            }

            // The first date starts and ends on the same day, e.g. today 03:20 to 05:20, giving
            // "day from-to".
            if (firstDateStart.isSameDayAs(firstDateEnd)) {
                // v tento den se to konci

                // 1Tomorrow From 03:20 until 05:20, to 5. 2.
                // 1Today From ...
                // 12. 2. From ...
                val day = when {
                    // Today and tomorrow come from resources and get no trailing space; the
                    // formatted day adds one itself.
                    firstDateStart.isToday() -> appContext!!.getString(R.string.today)
                    firstDateStart.isTomorrow() -> appContext!!.getString(R.string.tomorrow)
                    else -> SimpleDateFormat("E d. M.", Locale("cs", "CZ")).format(firstDateStart) + " "
                }

                // Dnes/Zítra | Po 5. M. | Út 6. 3.
                val time = SimpleDateFormat("HH:mm", Locale("cs", "CZ"))
                // Gives something like "From 03:20 until 05:20".
                var suffix = appContext!!.getString(R.string.from_SRING_ARG_to_STRING_ARG,
                        time.format(firstDateStart), time.format(firstDateEnd))

                // pokud je fakt konec přes dopoledne, kdy bylo zahájení, pak přihoď i na jaký den
                if (!firstDateStart.isSameDayAs(lastDateEnd!!)) {
                    // na 15. 5.
                    suffix += ", " + appContext!!.getString(R.string.duration_to_STRING_ARG,
                            SimpleDateFormat("d. M.", Locale("cs", "CZ")).format(lastDateEnd))
                }

                return day + suffix
            } else {
                // v jiný den se to konci, potřebujeme 2 konkrétní dny

                var from = if (firstDateStart.isToday()) {
                    appContext!!.getString(R.string.today);
                } else if (firstDateStart.isTomorrow()) {
                    appContext!!.getString(R.string.tomorrow);
                } else {
                    SimpleDateFormat("E d. M.", Locale("cs", "CZ")).format(firstDateStart);
                }

                // v 13:02 do
                val time = SimpleDateFormat("HH:mm", Locale("cs", "CZ"))
                // The text is built as the start day, the start time, the end day and then the end
                // time, in that order.
                from += appContext!!.getString(R.string.in_STRING_ARG_to, time.format(firstDateStart))

                val to = if (firstDateEnd.isToday()) {
                    // "dnes ve 3:52"
                    appContext!!.getString(R.string.today);
                } else if (firstDateEnd.isTomorrow()) {
                    // "zítra ve 5:23"
                    appContext!!.getString(R.string.tomorrow);
                } else {
                    SimpleDateFormat("E d. M.", Locale("cs", "CZ")).format(firstDateEnd);
                }

                // Only the first date is used in this branch; later dates in the list are ignored.
                val tomuto = appContext!!.getString(R.string.in_STRING_ARG, time.format(firstDateEnd))

                return from + to + tomuto
            }
        }
    }
}
