package cz.jalmevel.cityguide.filters

/**
 * Where a filter tree is shown, which decides how its rows are rendered.
 */
enum class FilterUsage {
    /** Filter of a section list or map. */
    REGULAR,
    /** Filter of the events calendar. */
    NEW_EVENTS,
    /** Visibility of mapbox layers, rows with map icons. */
    MAPBOX_LAYER,
    /** Choice of one mapbox style, radio buttons. */
    MAPBOX_STYLE
}
