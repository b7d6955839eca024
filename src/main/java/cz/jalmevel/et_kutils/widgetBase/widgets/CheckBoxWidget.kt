/*
 * Shows one labelled CheckBox as a dynamic widget and keeps the bound view so checked can read its
 * state.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.widget.CheckBox
import cz.jalmevel.et_kutils.R

class CheckBoxWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var label: String = ""
    var checkBoxHelper: CheckBox? = null
    override val viewLayoutId: Int = R.layout.widget_checkbox

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) = with(holder.itemView) {
        findViewById<CheckBox>(R.id.checkBox).also {
            it.text = label
        }
        checkBoxHelper = findViewById(R.id.checkBox)
    }

    /**
     * Reads the bound view, so it is false before any bind.
     */
    val checked: Boolean
        get() {
            return checkBoxHelper?.isChecked ?: false
        }
}
