/*
 * Keeps an in-memory copy of each section's last-read date from CityguidePrefs. An entry is filled
 * on its first request and refreshed whenever the section is marked as read now.
 */
package cz.jalmevel.cityguide.utils

import java.util.Date

class CityguidePrefsCache {
    companion object {
        private val readMap: MutableMap<Long, Date?> = mutableMapOf() // cache of section read dates

        /**
         * On a miss the date is loaded from prefs. A null from prefs leaves the entry empty, so
         * the !! throws.
         */
        fun sectionReadAt(sectionGuid: Long): Date {
            if (readMap[sectionGuid] == null) {
                readMap[sectionGuid] = CityguidePrefs.getItemCountShowDate(sectionGuid)
            }

            System.out.println("XXXXX date readMap: ${readMap[sectionGuid]} CityguidePrefs: ${CityguidePrefs.getItemCountShowDate(sectionGuid)}")
            return readMap[sectionGuid]!!
        }

        fun setSectionReadNow(sectionGuid: Long) {
            CityguidePrefs.setItemCountShowDate(sectionGuid)
            readMap[sectionGuid] = CityguidePrefs.getItemCountShowDate(sectionGuid)
        }
    }
}
