/*
 * Shows one red error text as a dynamic widget list: showData builds a new model holding a single
 * TextWidget and passes it to the adapter of w, doing nothing when that adapter is null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class ErrorFragment : BaseDynamicWidgetFragmentV2() {

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.add(TextWidget().apply {
            text = appContext.getString(R.string.error)
            textColorRes = R.color.rotherRed
        })
        w.adapter?.updateData(model)
    }

    companion object {
        fun newInstance() = ErrorFragment()
    }
}
