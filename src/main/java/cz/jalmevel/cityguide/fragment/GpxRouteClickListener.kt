/*
 * Opens a route on the detail fragment's map when clicked. It passes the item title or a generic
 * label, the GPX path's string value and the POI list to DetailFragment.showMap, all taken from
 * values fixed at construction.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext

internal class GpxRouteClickListener(
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val path: StringPath,
    private val poiItems: List<ItemFull>
):View.OnClickListener{

    override fun onClick(v: View?) {
        // The route title falls back to a generic label when the item has none.
        val customPart = item.title ?: appContext.getString(R.string.route)
        // The cast yields null unless the list is really an ArrayList, so other list types pass no
        // points.
        fragment.showMap(customPart, path.value, poiItems as? ArrayList)
    }
}
