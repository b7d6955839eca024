/*
 * Builds a detail list for one ItemFull passed in through the fragment arguments by newInstance:
 * its title in a bigger text size, a separator, its text, and a button that opens the item's URL
 * in a browser. If the argument is missing or is not an ItemFull, an empty model is shown.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

@Deprecated("Nejspi je k nicemu a bude smazano")
class MHDDetailFragment : BaseDynamicWidgetFragmentV2() {
    override fun showData() {
        // The as? cast yields null for a missing or differently typed argument, which leaves the
        // model empty.
        val item = arguments?.getSerializable(BUNDLE_ITEM) as? ItemFull

        val model = MyDynamicWidgetListModel()
        if (item != null) {
            model.add(TextWidget().apply {
                text = item.title ?: ""
                textSizePx = etDimen(R.dimen.text_bigger2)
            })
            model.add(W.separatorWidget())
            model.add(TextWidget().apply {
                text = item.text ?: ""
            })
            model.add(BasicButtonWidget().apply {
                title = appContext.getString(R.string.online_detail)
                textColor = appContext.getETColor(R.color.colorAccent)

                setOnClickListener {
                    // The tap does nothing when the item has no URL or the fragment has no
                    // context.
                    item.url?.let { context?.startActivity(IntentUtils.browseURL(it)) }
                }
            })
        }

        w.adapter?.updateData(model)
    }

    companion object {
        const val BUNDLE_ITEM = "BUNDLE_ITEM"

        /**
         * Stores the item as a Serializable under BUNDLE_ITEM, the key showData reads back.
         */
        fun newInstance(item: ItemFull) =
            MHDDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_ITEM, item)
                }
            }
    }

    /**
     * Empty and without a super call, so the base class's navigation setup is skipped for this
     * screen.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
    }
}
