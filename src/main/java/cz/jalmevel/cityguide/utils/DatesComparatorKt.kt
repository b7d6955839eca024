/*
 * Compares two date lists after each is filtered through ItemUtils.getRelevantDates. They are
 * ordered first by the start of the first date, then by the end of the last date, and each
 * difference is reduced to -1, 0 or 1.
 */
@file:JvmName("DatesComparatorKt")

package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Date

internal fun compareDates(a: List<Date>?, b: List<Date>?): Int {
    val dates1 = ItemUtils.getRelevantDates(a)
    val dates2 = ItemUtils.getRelevantDates(b)

    val compareTime =
        (dates1?.firstOrNull()?.startDate?.time ?: Long.MIN_VALUE) - (dates2?.firstOrNull()?.startDate?.time
            ?: Long.MIN_VALUE)
    return if (compareTime == 0L) {
        // A last date without an end falls back to the first date's start, and an item with no
        // relevant dates uses Long.MIN_VALUE.
        val endDate1: Long? = dates1?.lastOrNull()?.endDate?.time ?: dates1?.firstOrNull()?.startDate?.time
        val endDate2: Long? = dates2?.lastOrNull()?.endDate?.time ?: dates2?.firstOrNull()?.startDate?.time
        val compareEnd = (endDate1 ?: Long.MIN_VALUE) - (endDate2 ?: Long.MIN_VALUE)
        if (compareEnd > 0L) 1 else if (compareEnd == 0L) 0 else -1
    } else if (compareTime > 0L) 1 else -1
}
