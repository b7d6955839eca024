package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_filter_row.view.*

class NewEventsFilterRowWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var title: String? = null
    var value: String? = null
    var checked = false

    override val viewLayoutId = R.layout.widget_filter_row


    // Clearing the old listener before setting isChecked keeps a recycled listener from writing the
    // new value back into a different row's checked field.
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            textRow.text = title

            switchFilter.apply {
                setOnCheckedChangeListener(null)
                isChecked = checked
                // The listener keeps checked in step with the switch, so the row holds the user's
                // choice after the view is rebound.
                setOnCheckedChangeListener { _, isChecked ->
                    checked = isChecked
                }

                //remove ON/OFF text inside switch
                textOn = ""
                textOff = ""
            }
        }
    }
}
