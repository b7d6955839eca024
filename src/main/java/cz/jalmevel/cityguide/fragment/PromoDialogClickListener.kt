/*
 * On click, shows a PromoDialog built for the promo value inside the detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class PromoDialogClickListener(
    private val promoValue: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull?,
    private val mainImage: Any,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The child fragment manager ties the dialog to the fragment's lifecycle, and the tag lets
        // that manager find it again.
        PromoDialog.newInstance(promoValue).show(fragment.childFragmentManager, "promo_dialog")
    }
}
