/*
 * Turns a list of map items passed through the fragment arguments into a list of widgets, each
 * opening a detail screen when tapped. newInstance stores the items in a Bundle under
 * MAPBOX_MAP_ITEMS, and showData reads them back and rebuilds the shared model from scratch. Each
 * item becomes an ItemFull whose contacts come from its email, comma-separated phones and web
 * fields.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.parcel.Parcelize

class MapBoxMapInfoFragment: BaseDynamicWidgetFragmentV2() {
    val model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

    override fun showData() {
        val list = arguments?.getParcelableArrayList<MapBoxMapItem>(MAPBOX_MAP_ITEMS)

        // The model is a field reused across calls, so clearing first stops a repeated showData
        // from appending duplicate widgets.
        model.clear()
        list?.forEachIndexed { i, it ->

            // build a placeholder item for the detail screen
            val ip = ItemFull().apply {
                guid = 0
                title = it.ettitle
                text = it.ettext
                time = it.time
                place = it.address
            }

            // show rating on detail
            if (c.showRationgOnDetail) {
                // Attributes are set only when the flag is on; the second one carries the item's
                // etguid.
                ip.attributes = listOf(
                        Attribute(0L, null, null, null, null, null, null, AttributeType.RATING.value, null, null),
                        Attribute(0L, null, null, null, null, null, null, AttributeType.ET_GUID_STRING.value, it.etguid, null)
                )
            }


            val contacs = ArrayList<Contact>()
            it.email?.let { contacs.add(Contact(-1L, 2, it)) }
            // Each comma-separated part becomes its own Contact, untrimmed: "123, 456" gives "123"
            // and " 456".
            it.phone?.split(",")?.forEach {
                contacs.add(Contact(-1L, 1, it))
            }
            it.web?.let { contacs.add(Contact(-1L, 3, it)) }
            ip.contacts = contacs


            model.add(W.mapInfoWidget(it.ettitle, it.ettext) {
                // Each lambda captures its own ip, so a tap opens the matching item.
                navigator?.navigateToDetail(ip)
            } as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>)

            // Separators go only between items: three items give widget, separator, widget,
            // separator, widget.
            if (list.lastIndex != i) {
                model.add(W.separatorWidget() as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>)
            }
        }

        w.adapter?.updateData(model)
    }

    override fun prepareNavigation(activity: FragmentActivity) {

    }

    @Parcelize
    data class MapBoxMapItem(
            var etguid: String? = null,
            var ettitle: String? = null,
            var ettext: String? = null,
            var time: String? = null,
            var address: String? = null,
            var phone: String? = null,
            var email: String? = null,
            var web: String? = null,
            var attributes: String? = null
    ): Parcelable

    companion object {
        const val MAPBOX_MAP_ITEMS = "MAPBOX_MAP_ITEMS"

        /**
         * With null items, showData finds no list and leaves the model empty.
         */
        fun newInstance(items: ArrayList<MapBoxMapItem>? = null) = MapBoxMapInfoFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(MAPBOX_MAP_ITEMS, items)
            }
        }
    }
}
