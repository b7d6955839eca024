/*
 * Shows the saved favourite items as a widget list. Guids are taken from preferences, loaded
 * through the item DAO, and resolved into list widgets, with a notice when nothing comes back.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Lists all favourite items, whose guids are kept in CityguidePrefs, loaded from the database.
 */
class FavoriteFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.favourite)

    override fun showData() {
        // Favourites are read each time the list is shown, so items removed in a detail opened
        // from here disappear when coming back.
        val favorite = CityguidePrefs.favoriteItems
        // With no saved guids the database is not queried, and the empty notice is shown directly.
        if (favorite.isEmpty()) {
            showItems(emptyList())
            return
        }
        // Observed with the view lifecycle, so every DAO emission rebuilds the whole list until
        // the view is destroyed.
        App.database.itemDao().loadByGuids(favorite.toList()).observe(viewLifecycleOwner) {
            showItems(it.orEmpty())
        }
    }

    private fun showItems(items: List<ItemFull>) {
        val model = MyDynamicWidgetListModel()
        if (items.isEmpty()) {
            // The notice also appears when the saved guids match no stored item.
            model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_favourites)))
        }
        // Items are wrapped with a null second value before resolving, using this fragment's
        // navigator and activity.
        model.addAll(ListItemResolver.resolve(items.map { ListItem(it, null) }, navigator, activity))
        w.adapter?.updateData(model)
    }
}
