/*
 * Builds raw SQLite queries over the Section table. getSections returns one section together with
 * its children and the children of its header sections. dashboardSections walks recursively from
 * the dashboard sections down through the children of header sections.
 */
package cz.jalmevel.cityguide.preparator

import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.constant.SectionType

class QueryHelper {
    companion object {
        /**
         * Built once on first use with no guid, so the recursion starts from DASHBOARD sections
         * and the query needs no bind arguments.
         */
        val dashboardSections: SimpleSQLiteQuery by lazy { SimpleSQLiteQuery(getSectionsQueryString()) }

        /**
         * The four bindings fill the ? placeholders in text order, two in sectionByGuidQuery and
         * two inside childSectionsQuery, and all of them use sectionId. Example: for section 7
         * with header child 8, the query returns 7, every child of 7 and every child of 8, with
         * duplicates removed by UNION and rows sorted by SortIndex.
         */
        fun getSections(sectionId: Long): SimpleSQLiteQuery {
            return SimpleSQLiteQuery(
                sectionsUnionQuery,
                arrayOf(sectionId, sectionId, sectionId, sectionId)
            )
        }

        private val sectionByGuidQuery = "SELECT * FROM Section WHERE (guid = ? OR (type = ${SectionType.HEADER.value} AND sectionSection = ?))"
        private val childSectionsQuery = "SELECT S2.* FROM  ($sectionByGuidQuery) AS S1 JOIN Section AS S2 ON S1.guid = S2.sectionSection"
        private val sectionsUnionQuery = " ${sectionByGuidQuery}" +
                " UNION " +
                childSectionsQuery +
                " ORDER BY SortIndex"

        // Recursively collects the sections together with the children of header sections
        private fun getSectionsQueryString(guid: Long = -1) : String {
            val cols = listOf(
                "guid", "iconId", "color", "sortIndex", "subtitle", "sectionSection",
                "title", "type", "url", "thumbnailPath", "thumbnailUrl", "iconUrl"
            )

            val colsJoin = cols.joinToString(", ")
            val zColsJoin = cols.joinToString(", ", transform = { "Z.$it" })

            return "WITH RECURSIVE SecX($colsJoin) AS\n" +
                "(SELECT $colsJoin\n" +
                "FROM Section\n" +
                if (guid > 0L) {
                    "WHERE guid = ? OR sectionSection = ?\n"
                } else {
                    "WHERE type = ${SectionType.DASHBOARD.value}\n"
                } +
                "UNION ALL\n" +
                "SELECT $zColsJoin\n" +
                "FROM Section AS Z\n" +
                "INNER JOIN\n" +
                "SecX AS N\n" +
                "ON N.guid = Z.sectionSection\n" +
                "WHERE N.type = ${SectionType.HEADER.value})\n" +
                "SELECT * FROM SecX"
        }
    }
}
