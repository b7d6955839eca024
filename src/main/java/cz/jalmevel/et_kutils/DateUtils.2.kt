package cz.jalmevel.et_kutils

import java.util.Date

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
