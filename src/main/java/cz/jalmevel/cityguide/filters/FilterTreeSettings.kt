package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.et_kutils.etColor

class FilterTreeSettings {

    companion object {
        /**
         * Allows to select exactly one mapbox style.
         */
        val mapboxStyle = FilterTreeSettings().apply {
            customPostfix = ControlType.MAPBOX_LAYER_FILTER.toString()
            exactlyOneCheckedLast = true
        }

        /**
         * Allows to select multiple mapbox layers.
         */
        val mapboxLayer = FilterTreeSettings().apply {
            customPostfix = ControlType.MAPBOX_STYLE_CHANGE.toString()
            allCheckedByDefault = true
        }
    }

    /**
     * Whether you need to select exactly one item in last column (3rd level usually).
     */
    var exactlyOneCheckedLast = false

    /**
     * Decides whether every item is shown while nothing is selected.
     */
    var showAllWhenNoFilter = true

    var savePreferences = true
    var ignoreNotUsed = false
    var allCheckedByDefault = false
    var customPostfix: String? = null
    var primaryColor = etColor(R.color.defaultSectionColor)
    /**
     * Preselected values used when nothing has been stored yet.
     */
    var defaultValues = setOf<String>()

    /**
     * Orders the filters by sort index unless changed.
     */
    var sortBy = FilterSort.SORT_INDEX
}
