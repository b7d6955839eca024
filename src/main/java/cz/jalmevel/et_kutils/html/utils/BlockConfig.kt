/*
 * Holds global mutable style settings (colour resource ids, optional font resources, spacings and
 * text sizes). BlockRenderer reads them each time it builds a widget, so a change affects only
 * widgets rendered after it.
 */
package cz.jalmevel.et_kutils.html.utils

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.dp

object BlockConfig {

    /**
     * Level 1 gives 26 and level 6 gives 16; renderHeader passes 6 when a block has no size.
     */
    fun headerFontSize(size: Int) : Int {
        return 28 - (size * 2)
    }

    /**
     * A null font leaves the font unset in renderHeader and renderParagraph.
     */
    var headerFont: Int? = null
    var regularFont: Int? = null
    var listBulletFont: Int? = null
    var backgroundColor: Int = R.color.transparent
    var textColor: Int = R.color.black
    var headerColor: Int = R.color.black
    var linkColor: Int = R.color.colorAccent
    var separatorColor: Int? = R.color.colorAccent
    var lineSpacing: Float? = 1f
    var horizontalMarginPx = 16.dp
    var paragraphMarginPx = 6.dp
    var paragraphTopPx = 2.dp
    var paragraphBottomPx = 2.dp
    var topMarginPx = 16.dp
    var listLeftMarginPx = 24.dp
    var spacePx = 16.dp
    var tableCellSpacingPx = 2.dp
    var separatorSizePx = 0.5f.dp
    var listBulletFontSize = 18.dp
    var regularFontSize = 14.dp
}
