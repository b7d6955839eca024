/*
 * Header row that shows one text in the textWarning view after the base default binding. Unlike
 * the other rows, it sets all four paddings to 0 instead of leaving them null.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_depart_header.view.*

class DepartsHeaderWidget(id: Long = -1L) : MyDynamicWidget<DynamicViewHolder>(id, id.toString()) {
    var text:String = ""

    // The four overrides hold 0 rather than null, so the header has no padding on any side.
    override var paddingLeftPx: Int? = 0
    override var paddingRightPx: Int? = 0
    override var paddingTopPx: Int? = 0
    override var paddingBottomPx: Int? = 0

    override val viewLayoutId: Int = R.layout.widget_depart_header

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)

        with(holder.itemView) {
            textWarning.text = text
        }
    }
}
