package cz.jalmevel.et_kutils.html.utils

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Lets the app draw blocks its own way. A null result leaves the block to BlockRenderer.
 */
interface IRederCustomWidget {
    /** Asked for every top-level block. */
    fun renderCustomWidget(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>?

    /** Asked for every block inside a table cell. */
    fun renderCustomTableWidget(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>?
}
