/*
 * Compare with value, not the ordinal: DASHBOARD has ordinal 0 but value 1, and values 3 and 5
 * have no constant here.
 */
package cz.jalmevel.cityguide.constant

/**
 * Section.type values that decide where a section shows: DASHBOARD sections are the home tiles,
 * HEADER sections head a group of rows inside a list (their children are listed under them), MAP
 * sections are list rows that open the section on a map and SUBSECTION sections are list rows that
 * open the section as a nested list. Types 3 (news) and 5 (settings) are read as plain numbers in
 * SectionDao.
 */
enum class SectionType(val value: Int) {
    DASHBOARD(1),
    HEADER(2),
    MAP(4),
    SUBSECTION(6);
}
