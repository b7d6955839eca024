/*
 * Shows a message with a refresh button as a list item without an id. bind copies text into
 * searchText and onto the button, and tints the top refresh icon with resColor. It also hands the
 * shared onClickListener to the button, so a tap there triggers the widget's click action.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import kotlinx.android.synthetic.main.widget_no_data.view.*

class NoDataWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var text: String = ""
    var resColor = R.color.black
    override val viewLayoutId: Int = R.layout.widget_no_data

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        // Setting searchText from text lets search match this row by its message.
        searchText = text

        holder.itemView.button.apply {
            VectorUtils.setCompoundDrawablesWithIntrinsicBoundsTop(
                holder.itemView.context, this, R.drawable.ic_refresh, appContext.getETColor(resColor)
            )
        }
        holder.itemView.button.setOnClickListener(onClickListener)
        holder.itemView.button?.apply {
            text = this@NoDataWidget.text
        }
    }

}
