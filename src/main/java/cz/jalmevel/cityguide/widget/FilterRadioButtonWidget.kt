/*
 * Binds a filter row showing text and a radio button whose state comes from checked, with
 * onCheckedChanges attached as the radio's listener. areContentsTheSame compares text, tint color
 * and checked state for list diffing.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.CompoundButton
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_radio_button_filter.view.*

class FilterRadioButtonWidget(idString: String = "-1") : MyDynamicWidget<DynamicViewHolder>(idString = idString) {
    override val viewLayoutId = R.layout.widget_radio_button_filter

    var rowIcon: Icon? = null
    var rowText: String = ""
    var tintColor: Int = Color.parseColor("#99b6245c")

    var checked = false
    var onCheckedChanges : CompoundButton.OnCheckedChangeListener? = null

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)

        val row2 = holder.itemView

        row2.textRow.text = rowText

        // A row tap flips checked and sets the radio, which fires onCheckedChanges. Changes made
        // on the radio itself reach the listener but do not write checked here.
        row2.container.setOnClickListener {
            checked = !checked
            row2.radioFilter.isChecked = checked
        }

        // Detaching first keeps the state restore on a recycled view from firing any listener.
        row2.radioFilter.setOnCheckedChangeListener(null)
        row2.radioFilter.isChecked = checked
        row2.radioFilter.setOnCheckedChangeListener(onCheckedChanges)
    }

    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        if(toCompare is FilterRadioButtonWidget){
            return super.areContentsTheSame(toCompare) && rowText == toCompare.rowText && tintColor == toCompare.tintColor && checked == toCompare.checked && hashCode() == toCompare.hashCode()
        }
        return false
    }
}
