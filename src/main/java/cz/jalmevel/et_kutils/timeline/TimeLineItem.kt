/*
 * Contract for timeline entries: each gives a start and a length in minutes, and a title to show.
 */
package cz.jalmevel.et_kutils.timeline

/**
 * One event drawn by [Timeline]: a block from its start over its duration, both in minutes.
 */
interface TimeLineItem {
    /** Start in minutes from 0:00, e.g. 510 for 8:30. */
    fun startTimeMin(): Int

    /** Length in minutes. */
    fun durationMin(): Int

    fun title(): String
}
