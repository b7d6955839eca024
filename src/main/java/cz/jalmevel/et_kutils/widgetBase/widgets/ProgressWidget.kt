/*
 * Shows the widget_progress layout; only the base styling from bindDefault is applied.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import cz.jalmevel.et_kutils.R

class ProgressWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_progress

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
    }

}
