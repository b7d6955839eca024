/*
 * Code compares Option.type with value, not with the ordinal, so only the numbers must match the
 * data; 8 has no constant, so MAPBOX_STYLE_URL carries 9.
 */
package cz.jalmevel.cityguide.constant

/**
 * Option.type values: the three levels of a FILTER control's tree, the orders a SORT control
 * offers (any other type sorts by sortIndex and title) and the style URLs of a map style switch
 * (an option of type 9 carrying a url, see OptionType9).
 */
enum class OptionType(val value: Int) {
    FIRST_LEVEL_FILTER(1),
    SECOND_LEVEL_FILTER(2),
    THIRD_LEVEL_FILTER(3),
    DATE_SORT(4),
    DISTANCE_SORT(5),
    RELEASE_DATE_SORT(6),
    DATE_SORT_STRAKONICE(7),
    MAPBOX_STYLE_URL(9);
}
