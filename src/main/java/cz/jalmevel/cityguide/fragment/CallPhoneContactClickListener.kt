/*
 * On click, dials the contact's value by passing the call intent from IntentUtils.callPhoneNumber
 * to the model's startSafe, with the detail fragment as the starter.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class CallPhoneContactClickListener(
        private val contact: Contact,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The !! throws NullPointerException when the contact has no value, so this listener needs
        // a contact that carries a number.
        model.startSafe(fragment, IntentUtils.callPhoneNumber(contact.value!!))
    }
}
