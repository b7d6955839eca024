/*
 * Builds one map button for a detail item and appends it to the widget list model. The label is
 * the item's trimmed place or a generic map string, and the tint is the section colour. A click
 * asks the detail fragment to show the map for the item. It is passed around as a (Float, Float)
 * -> Unit callback, but only the item, the flag and the fragment decide what it adds.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Callback taking a longitude and latitude that appends one map button for the item to the widget
 * list model.
 */
internal class MapButtonAdder(
    private val model: MyDynamicWidgetListModel,
    private val checkPlace: Boolean,
    private val fragment: DetailFragment,
    private val item: ItemFull
) : (Float, Float)->Unit{

    /**
     * The coordinates are not read; the button always maps the item itself.
     */
    override fun invoke(lon: Float, lat: Float) {
        // with the check on, an empty (but non-null) place adds no button
        if(checkPlace && item.place?.isEmpty() == true)
            return

        // A place equal to the title adds nothing, so the button then shows the generic map label.
        val poiText = if (!item.place.isNullOrBlank() && item.place != item.title)
            // Equality is tested before trimming, so place "Castle " with title "Castle" still
            // labels the button "Castle". A place of only spaces passes the check above but gets
            // the generic label.
            item.place!!.trim()
        else
            appContext.getString(R.string.show_on_map)
        // Captured once here, so the click opens the map with this title even if the item changes
        // later.
        val mapTitle = item.title ?: appContext.getString(R.string.target_kutils)
        val btn = W.basicButtonWidget().apply {
            setIconUrl("assets://poi")
            setTintColor(fragment.sectionColor)
            setTextColor(EtColorRes(R.color.gray_darker))
            setTitle(poiText)
            setAccessibilityClickText(fragment.getString(R.string.access_show_map))
            setOnClickListener {
                fragment.showMap(mapTitle, item)
            }
        }

        model.add(btn)

    }
}
