/*
 * Shows the search section: the first showData call puts a search widget at the top, and its text
 * goes into viewModel.searchText. Each list emitted by mediatorLiveData is resolved into widgets
 * that replace everything below the search widget, through a diff update.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Handler
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class SearchListFragment : ListFragmentSimple() {
    companion object {
        fun newInstance(): SearchListFragment {
            return SearchListFragment()
        }
    }

    override var sectionTitle: String = appContext.getString(R.string.search_list_fragment_title)

    private var searchWidget: SearchWidget? = null
    /**
     * The model outlives single showData calls and keeps the search widget at index 0.
     */
    private val model = MyDynamicWidgetListModel()

    override fun showData() {
        // The search widget is created only on the first call and kept for later ones.
        if (searchWidget == null) {
            val widget = W.searchWidget({ text -> viewModel.searchText.value = text }, sectionColor)
            searchWidget = widget
            model.add(0, widget)

            w.adapter?.updateDataUsingDiff(model)

            // After 200 ms, a click is simulated on the search widget if it still exists.
            Handler().postDelayed({
                                      if (searchWidget != null) {
                                          searchWidget!!.simulateClick()
                                      }
                                  }, 200)
        }


        viewModel.mediatorLiveData.observe(this, Observer { items: List<ListItem> ->
            model.removeAll { !(it is SearchWidget) }
            model.addAll(ListItemResolver.Companion.resolve(items, navigator, activity))
            w.adapter?.updateDataUsingDiff(model)
        })
    }

}
