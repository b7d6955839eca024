/*
 * Computes dashboard grid geometry from the system display metrics and builds the dashboard tile
 * widgets. The device counts as a tablet or a phone by its physical screen diagonal, and that
 * result picks which set of preferred values numberOfComlumns and tileHeight read. getWidget takes
 * a column count and a computed width, such as those from numberOfComlumns and tileWidth. It
 * creates the widget class for the configured tile type and fills it with the section, sizes,
 * padding and a navigation click handler.
 */
package cz.jalmevel.cityguide.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.view.View

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.DashboardWidgetV3
import cz.jalmevel.cityguide.widget.DashboardWidgetV4
import cz.jalmevel.cityguide.widget.DashboardWidgetV5
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlin.math.floor
import kotlin.math.sqrt

class DashboardLayoutUtils(
    private var spacingPx: Int = c.dashboard.dashboardTileSpacing
) {

    private var preferredTileHeight: Int? = null
    private var preferredTileWidth: Int? = null
    private var preferredTileMargin: Int? = null
    private var preferredTileSpacing: Int? = null

    /**
     * Half the spacing by integer division, applied on every side of each tile in getWidget; a
     * spacing of 15 px gives 7 px.
     */
    val padding: Int = (spacingPx / 2)
    private var preferredMinColumns: Int? = 2
    private var preferredMaxColumns: Int? = 5

    /**
     * Tablets get a fixed tile height, so tileHeight returns it instead of deriving a height from
     * the width.
     */
    private var preferrediPadTileHeight: Int? = 150.dp
    private var preferrediPadTileWidth: Int? = null
    private var preferrediPadTileMargin: Int? = null
    private var preferrediPadTileSpacing: Int? = null

    private var preferrediPadMinColumns: Int? = 4
    /**
     * Initialised from the tablet minimum, so by default tablets are held to exactly 4 columns.
     */
    private var preferrediPadMaxColumns: Int? = preferrediPadMinColumns

    private val defaultMinColumns = 2
    /**
     * A computed tile width must be greater than this for numberOfComlumns to accept that column
     * count.
     */
    private val minimalTileWidth = c.dashboard.dashboardTileMinWidthDp
    private val defaultTileHeight = c.dashboard.dashboardTileMinHeightDp

    //------------------------------------

    fun tileWidth(columns: Int): Float {
        // The system display metrics give the width of the whole screen, not the width of any
        // particular view.
        val screenWidthPx = Resources.getSystem().displayMetrics.widthPixels // celková šířka obrazovky
        val availableWidth =
            screenWidthPx - (columns + 1) * spacingPx // mezery mezi dlaždicemi i po okrajích

        val width = availableWidth.toFloat() / columns
        return width
    }

    fun isTablet(): Boolean {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Pixels divided by dots per inch give physical inches. For example, 1080x2340 at 400 dpi
        // is 2.7 by 5.85 in, a diagonal of about 6.44 in, which is below 6.5 and counts as a
        // phone.
        val yInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val xInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())
        return diagonalInches >= 6.5
    }

    fun numberOfComlumns(): Int {
        // Pulls the phone minimum down to the maximum when the two are inverted, so the phone
        // range min..max below has at least one value.
        lets(preferredMaxColumns, preferredMinColumns) { max, min ->
            if (max < min) preferredMinColumns = max
        }
        val tablet = isTablet()


        System.out.print("\n\n\n\n\n\n\n--------------------")
        // This branch is taken when the current device type has a minimum column preference.
        // Otherwise the maximum-driven branch is tried, and if neither preference is set the
        // default of 2 is returned.
        if (tablet && preferrediPadMinColumns != null ||
            !tablet && preferredMinColumns != null
        ) {
            val min = if (tablet) preferrediPadMinColumns;else preferredMinColumns!!
            var calculatedNumberOfColumns = min!!

            // Vypočítaj počet stĺpcov pre minimálne hodnoty
            // TODO predelat kdyz selze minimalni mezni
            val minTileWidth = if (tablet) preferrediPadTileWidth else preferredTileWidth
            if (minTileWidth != null) {
                val singleTileWidthPlusSpacingRatio = spacingPx.toFloat() / minTileWidth
                val additionalColumns = floor(singleTileWidthPlusSpacingRatio).toInt()
                calculatedNumberOfColumns = min + additionalColumns
                val actualMax = if (tablet) preferrediPadMaxColumns else preferredMaxColumns
                if (actualMax != null) {
                    calculatedNumberOfColumns = kotlin.math.min(min, actualMax)
                }
            }

            // Ak chceš, vypočítaj pre minimálnu šírku tiež počet stĺpcov
            val maxColumns = if (tablet) preferrediPadMaxColumns else preferredMaxColumns
            if (maxColumns != null) { // kvuli smartcastu ktery nejde pokud je to class level
                // Keeps the largest count from min to max whose tile width exceeds
                // minimalTileWidth, because later passes overwrite earlier ones. For example, with
                // min 2 and max 5, widths of 516, 338.7, 250 and 196.8 px against a threshold of
                // 200 give 4. If no count passes, the earlier value stays.
                for (i in min..maxColumns) {
                    val width = tileWidth(i)
                    if (width > minimalTileWidth) {
                        calculatedNumberOfColumns = i;
                    }
                }
            }
            return calculatedNumberOfColumns;
        } else {
            // Starts from the maximum column preference and lowers it by additionalColumns only
            // when that value comes out negative.
            if (tablet && preferrediPadMaxColumns != null ||
                !tablet && preferredMaxColumns != null
            ) {
                val maxColumns = if (tablet) preferrediPadMaxColumns else preferredMaxColumns
                var calculatedNumberOfColumns = maxColumns!!
                val minTileWidth = if (tablet) preferrediPadTileWidth else preferredTileWidth
                if (minTileWidth != null) {
                    val singleTileWidthPlusSpacingRatio = spacingPx.toFloat() / minTileWidth


                    val additionalColumns = floor(singleTileWidthPlusSpacingRatio).toInt()
                    if (additionalColumns < 0) {
                        System.out.print("    CHYBA: maximální počet sloupců s preferovanou šířkou dlaždice převyšuje šířku obrazovky. Preferuji šířku dlaždice a snižuji počet sloupců.")
                        calculatedNumberOfColumns = maxColumns + additionalColumns
                    }
                }
                return calculatedNumberOfColumns
            } else {
                return defaultMinColumns
            }
        }
    }

    /**
     * Returns the preferred height for the device type if one is set. Otherwise it returns the
     * given width, which makes the tile square, and only when that is null as well does it use the
     * configured default.
     */
    fun tileHeight(tileWidthPx: Int?): Int {
        val height = if (isTablet()) preferrediPadTileHeight else preferredTileHeight
        if (height != null) return height
        tileWidthPx?.let { return it }
        return defaultTileHeight
    }

    fun getWidget(
        section: SectionBrief,
        navigator: NavigationController?, columns: Int, computedWidth: Float,
        bubbleCount: Int? = null, backgroundBitmap: Bitmap? = null, clickable: Boolean = true
    ): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> = getWidgetByType().apply {
        // Tile type 1 leaves the icon untinted; every other type tints it with tileImageColor.
        icon = Icon(
            section.iconUrl,
            if (c.dashboard.dashboardTileType == 1) null else appContext.getETColor(R.color.tileImageColor)
        )

        // in px
        paddingLeftPx = padding
        paddingRightPx = padding
        paddingTopPx = padding
        paddingBottomPx = padding

        this.section = section
        this.bubbleCount = bubbleCount
        this.computedWidth = computedWidth
        this.columns = columns
        this.backgroundBitmap = backgroundBitmap
        // The listener is attached even to non-clickable tiles and checks clickable at tap time,
        // so taps on such tiles do nothing. A null navigator also makes taps do nothing.
        onClickListener = View.OnClickListener {
            if (clickable) {
                navigator?.navigate(section)
            }
        }
    }

    fun getWidgetByType(): BasicDashboardWidget {
        // Maps configured tile types 1 to 4 onto the four widget classes; any other value falls
        // back to DashboardWidgetV3, the same class as type 1.
        return when (c.dashboard.dashboardTileType) {
            1 -> DashboardWidgetV3()
            2 -> DashboardWidgetV4()
            3 -> DashboardWidgetV5()
            4 -> DashboardWidgetV6()
            else -> DashboardWidgetV3()
        }
    }
}
