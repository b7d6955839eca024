/*
 * Shows one section's content as a list of rendered block widgets. The section brief is put into
 * the fragment's arguments when it is created. On navigation the toolbar shows the section title
 * with a back button. showData then reads the section's items once from the local database and
 * turns the first item's block JSON or HTML into widgets.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PureBlockFragment: SectionWidgetFragment(false) {

    companion object {
        fun newInstance(swc: SectionBrief): PureBlockFragment {
            val fragment = PureBlockFragment()
            val args = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", swc) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(title = this@PureBlockFragment.sectionTitle, showBack = true)
        }
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() = App.database.itemDao().loadBySectionGuid(section.guid).observeOnce {
        val model = MyDynamicWidgetListModel()
        it.firstOrNull()?.run {
            // Only the first item counts. Block JSON wins over HTML, and HTML is first converted
            // into the same block JSON. A placeholder text is shown when neither field has
            // content, and a "no data" text when the section has no items.
            when {
                !textBlocks.isNullOrBlank() -> model.addAll(BlockRenderer.getWidgetsFromJson(textBlocks!!))
                !textHtml.isNullOrBlank() -> {
                    val parser = HTMLParser()
                    val blocksJson = parser.parseToString(textHtml!!)
                    model.addAll(BlockRenderer.getWidgetsFromJson(blocksJson))
                }
                else -> model.add(W.baseTextWidget(appContext.getString(R.string.no_formatted_text)))
            }
        }?: model.add(W.baseTextWidget(appContext.getString(R.string.no_data)))
        w.adapter?.updateData(model)
    }
}
