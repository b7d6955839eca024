/*
 * Integer codes for the kinds of controls a section can carry, with a lookup from a raw code.
 */
package cz.jalmevel.cityguide.constant

enum class ControlType(val value: Int) {
    MAP_SWITCH(1),
    FILTER(2),
    SORT(3),
    SWIPE_TO_DELETE(4),
    SEARCH(5),
    MAPBOX_LAYER_FILTER(6),
    FROM_TO_FILTER(7),
    MAPBOX_STYLE_CHANGE(8),
    MAPBOX_FEATURE_FILTER(9),
    ACTION_BAR_ICON(10),
    BUBBLE_COUNT(11),
    TOP_IMAGE(12),
    EMPTY_TEXT(14),
    UPDATE(15),
    HEADER_SELECT(16),
    DEFAULT_ITEM_TYPE(17),
    SECTION_SLUG(18);

    companion object {
        /**
         * Returns null for a null code or an unused one. For example, fromInt(13) gives null and
         * fromInt(5) gives SEARCH.
         */
        fun fromInt(type: Int?) = values().firstOrNull { type != null && it.value == type }
    }
}
