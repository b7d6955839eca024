/*
 * Appends an events block to a detail page. It reads the events section from the local database,
 * keeps the events at exactly the item's position and turns them into list widgets through
 * ListItemResolver. The block goes at the end of whatever the model already holds.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class NearbyEventsLoader(
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull
){
    // Adds the events held at the same coordinates as the item; returns null when there is no event data
    fun load(): Unit? {
        // A missing events section, or one whose items are null, yields null before anything is
        // added, so the caller can tell nothing changed.
        val section =
            App.database.sectionDao().loadFullByUrl("cityguide://events") ?: return null

        // Events match only on exact equality of both coordinates, so slightly different values
        // never match.
        val items = section.items
            ?.filter { currentItem ->
                currentItem.latitude == item.latitude && currentItem.longitude == item.longitude
            }
            ?.map { ListItem(it, null) }
            ?: return null

        // The header is added even when no event matches, leaving an empty section.
        model.add(W.detailHeaderSeparatorWidget())
        // The title is a fixed literal, not a string resource, so it does not follow the app's
        // language.
        model.add(W.detailHeaderWidget("Blížící se akce"))
        // A null result from the resolver adds only the header.
        ListItemResolver.resolve(items, fragment.navigator)?.also {
            model.addAll(it)
        }
        // Unit rather than null tells the caller that at least the header was added.
        return Unit
    }
}
