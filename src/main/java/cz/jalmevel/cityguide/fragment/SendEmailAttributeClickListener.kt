/*
 * On click, builds an email intent with IntentUtils.sendEmail from the attribute's value and
 * starts it through the model's startSafe from the detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class SendEmailAttributeClickListener(
        private val attribute: Attribute,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The value goes in as is, without !!, so a null value reaches sendEmail instead of
        // failing here.
        model.startSafe(fragment, IntentUtils.sendEmail(attribute.value))
    }
}
