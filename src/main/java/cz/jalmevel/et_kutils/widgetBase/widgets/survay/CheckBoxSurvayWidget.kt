/*
 * Shows a survey question as a collapsible list of check boxes, one per choice of the bound
 * element. bind lets the base class fill the title first, then rebuilds the boxes. It then sets
 * the list's visibility from the shared expanded flag, which a tap on the title row flips.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class CheckBoxSurvayWidget(index: Int) : SurvayBaseWidget(index) {

    override val viewLayoutId = R.layout.widget_checkbox_survay

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bind(holder)
        val itemView = holder.itemView

        val checkBoxLayout = itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout)
        // Walks the children from last to first so each removal leaves the indices still to visit
        // unchanged. Only CheckBox children are removed, so other views in this layout stay. A
        // reused view therefore never collects a second set of boxes.
        for (i in checkBoxLayout.childCount - 1 downTo 0)
            if (checkBoxLayout.getChildAt(i) is CheckBox) checkBoxLayout.removeViewAt(i)

        // A null element or null choices leaves the list with no boxes.
        element?.choices?.let {
            for (choice in it) {
                val bParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                CheckBox(itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).context).apply {
                    layoutParams = bParams
                    text = choice
                }.also {
                    itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).addView(it)
                }
            }
        }

        // Visibility is set directly, with no animation, so a reused view matches this widget's
        // stored state.
        if (expanded)
            itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).visibility = View.VISIBLE
        else
            itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).visibility = View.GONE

        // Flips the flag before animating, so the expand or collapse helper follows the new state.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded
            if (expanded)
                itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).expand()
            else
                itemView.findViewById<LinearLayout>(R.id.checkBoxLinearLayout).collapse()
        }
    }

    override fun setResult(json: String) {
        TODO("not implemented")
    }

}
