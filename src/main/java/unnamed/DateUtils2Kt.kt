/*
 * Date extensions that delegate to DateConverter's shared calendar; isMidnight is true at 00:00
 * and also at 23:59.
 */
@file:JvmName("DateUtils2Kt")

package unnamed

import java.util.Date

fun Date.isToday(): Boolean =
    DateConverter.isDayAfter(this, 0, Date())

fun Date.isTomorrow(): Boolean =
    DateConverter.isDayAfter(this, 1, Date())

fun Date.isSameDayAs(date: Date): Boolean =
    DateConverter.isDayAfter(this, 0, date)

fun Date.isMidnight(): Boolean =
    DateConverter.isStartOrEndOfDay(this)

fun Date.startOfDay(): Date =
    DateConverter.getStartOfDay(this)
