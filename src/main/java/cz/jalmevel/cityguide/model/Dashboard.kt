/*
 * Holds dashboard and toolbar layout settings with defaults. Tile sizes are stored as raw numbers,
 * and the Dp getters convert them through the dp extension each time they are read.
 */
package cz.jalmevel.cityguide.model

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.dp

class Dashboard(
    var showBottomTabBar: Boolean = false,
    var dashboardTileHeight: Int? = null,
    var dashboardTileMinHeight: Int = 110,
    var dashboardTileMinWidth: Int = 110,
    var dashboardTileType: Int = 1,
    var dashboardTileSpacing: Int = Defaults.paddingLeft,
    var dashboardTextHorizonalPadding: Int = 0,
    var dashboardTextTopMargin: Int = 8.dp,
    var toolbarType: Int = 1,
    var toolbarShape: Int = 101,
    var maxPortraitItems: Int? = null,
    var minTextCharacters: Int? = null,
    var maxTextCharacters: Int? = null
) {
    val dashboardTileHeightDp: Int?
        @JvmName("getdashboardTileHeightDp")
        get() = dashboardTileHeight?.let { it.dp }
    val dashboardTileMinHeightDp: Int
        get() = dashboardTileMinHeight.dp
    val dashboardTileMinWidthDp: Int
        get() = dashboardTileMinWidth.dp
}
