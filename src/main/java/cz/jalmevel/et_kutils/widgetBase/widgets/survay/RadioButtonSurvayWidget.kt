/*
 * Shows a survey question as a collapsible radio group with one button per choice of the bound
 * element. The base class fills the title, then bind refills the group. The stored expanded flag
 * decides whether the group starts shown or gone. A tap on the title row flips the flag and runs
 * the expand or collapse helper.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class RadioButtonSurvayWidget(index: Int) : SurvayBaseWidget(index) {

    override val viewLayoutId = R.layout.widget_radio_button_survay

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bind(holder)
        val itemView = holder.itemView

        // Removes every child of the group, unlike the check box widget, which removes only
        // CheckBox children. Without this, rebinding a reused view would add the buttons again.
        itemView.findViewById<RadioGroup>(R.id.radioGroup).removeAllViews()
        // With no element or no choices, the group stays empty.
        element?.choices?.let {
            for (choice in it) {
                val radioButtonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                RadioButton(itemView.findViewById<RadioGroup>(R.id.radioGroup).context).apply {
                    layoutParams = radioButtonParams
                    text = choice
                }.also {
                    itemView.findViewById<RadioGroup>(R.id.radioGroup).addView(it)
                }
            }
        }

        // Applies the stored state with no animation, since the holder may last have shown another
        // widget.
        if (expanded)
            itemView.findViewById<RadioGroup>(R.id.radioGroup).visibility = View.VISIBLE
        else
            itemView.findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE

        // The flag changes first, so the next bind of this widget restores the state the user
        // chose.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded
            if (expanded)
                itemView.findViewById<RadioGroup>(R.id.radioGroup).expand()
            else
                itemView.findViewById<RadioGroup>(R.id.radioGroup).collapse()
        }
    }

    override fun setResult(json: String) {
        TODO("not implemented")
    }

}
