/*
 * Shows a debug list that starts empty and fills only after the toolbar's load item is used. That
 * item passes this fragment to LoadMenuAction, and LoadResponseObserver later calls reload through
 * the action's fragment with the fetched items, which reload turns into one button per item that
 * opens that item's detail view.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DebugHtmlFragment : BaseDynamicWidgetFragmentV2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = appContext.getString(R.string.debug_HTML_fragment_title)
    }
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val title = appContext.getString(R.string.load)
        val icon = Icon("assets://refresh", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
        // The action keeps this fragment, which is how a loaded response reaches reload.
        createMenuItem(title, icon, onClick = LoadMenuAction(this))
    }

    fun reload(items: List<ItemFull>) {
        // Without an adapter model the items are dropped and nothing changes.
        val existingModel = w.adapter?.model ?: return
        existingModel.clear()
        items.forEach { item ->
            // Show the raw text as HTML and clear the plain text
            item.textHtml = item.text
            // This changes the caller's items, so the item later passed to navigateToDetail
            // carries its text only as HTML.
            item.text = ""

            val b = W.basicButtonWidget()
            // A missing title shows as "?".
            b.title = item.title ?: "?"
            b.setOnClickListener {
                navigator?.navigateToDetail(item)
            }

            existingModel.add(b)
        }
        // The same model is cleared, refilled and passed back, so each reload replaces the earlier
        // buttons.
        w.adapter?.updateData(existingModel)
    }

    override fun showData() {
        hideLoading()
        // The list stays empty here until reload runs.
        val model = MyDynamicWidgetListModel().apply {
            clear()
        }
        w.adapter?.updateData(model)
    }
}
