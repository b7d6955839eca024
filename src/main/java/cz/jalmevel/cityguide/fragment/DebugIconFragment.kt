/*
 * Shows a debug screen for checking icon drawables set by set. showData collects drawable field
 * names that start with "icon_" and adds a set picker to one shared model. Each new picker
 * selection calls showWidgetsForSet, which rebuilds the list rows and refreshes the adapter. Every
 * show method first removes the existing ListItemWidgetV2 rows, so the picker stays and rows from
 * the previous selection never pile up.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget

class DebugIconFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Holds the set id last rendered; onSelected compares against it so picking the same set again
     * does not rebuild the rows.
     */
    var lastSelectedSet = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = appContext.getString(R.string.debug_icon_fragment_title)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    /**
     * The range 0..100 is inclusive, so this yields 101 rows titled with the title string plus the
     * index, from 0 to 100, each without an icon.
     */
    fun showWidgetsForErrorProof(model: MyDynamicWidgetListModel) {
        model.removeAll { it is ListItemWidgetV2 } //Remove previously shown list items

        val items = (0..100).map {
            ListItem(ItemFull().apply {
                title = appContext.getString(R.string.title) + " " + it
                type = ItemType.NONE.value
            }, null)
        }

        model.addAll(ListItemResolver.resolve(items, navigator))

        w.adapter?.updateData(model)
    }

    /**
     * Shows the two hard-coded names as rows whose iconUrl has no set query, unlike
     * showWidgetsForSet.
     */
    fun showWidgetsDemo(fields: List<String>, setId: String, model: MyDynamicWidgetListModel) {
        model.removeAll { it is ListItemWidgetV2 } //Remove previously shown list items

        val iconsInCurrentSet = listOf("icon_analyza_thoseg", "icon_analyza_thoseo")

        val items = iconsInCurrentSet.map {
            ListItem(ItemFull().apply {
                title = it
                type = ItemType.NONE.value
                iconUrl = "assets://$it"
            }, null)
        }

        model.addAll(ListItemResolver.resolve(items, navigator))

        w.adapter?.updateData(model)
    }

    fun showWidgetsForSet(fields: List<String>, setId: String, model: MyDynamicWidgetListModel) {
        model.removeAll { it is ListItemWidgetV2 } //Remove previously shown list items

        // For example, field "icon_analyza_thoseg" with setId "thoseg" passes endsWith and is
        // reduced to "analyza", which becomes both the title and the asset name.
        val iconsInCurrentSet = fields.filter { it.endsWith(setId) }.map { it.replace("icon_", "").replace("_$setId", "") }

        val items = iconsInCurrentSet.map {
            ListItem(ItemFull().apply {
                title = it
                type = ItemType.NONE.value
                iconUrl = "assets://$it?set=$setId"
            }, null)
        }

        model.addAll(ListItemResolver.resolve(items, navigator))

        w.adapter?.updateData(model)
    }

    override fun showData() {
        hideLoading()

        val model = MyDynamicWidgetListModel()

        //Collect all icon drawable names once, they are filtered per selected icon set
        val fields = R.drawable::class.java.fields.map { it.name }.filter { it.startsWith("icon_") }

        // If c.iconSetList is empty, the method returns with no picker and no rows added.
        val configSetId = c.iconSetList.firstOrNull() ?: return

        TextPickerWidget<String, String>().apply {
            title = appContext.getString(R.string.icon_set)

            paddingTopPx = getDp(16)
            paddingLeftPx = getDp(16)
            paddingRightPx = getDp(16)
            paddingBottomPx = getDp(16)

            onSelected = { newIconSet ->

                w.showLoading()
                if (lastSelectedSet != newIconSet) {
                    lastSelectedSet = newIconSet

                    showWidgetsForSet(fields, newIconSet, model)
                }
                w.hideLoading()
            }

            selectedItem = configSetId

            // sortedMapOf orders the keys as strings, so the options appear as 00, 1, 2, mb,
            // thoseg, thoseo.
            texts = sortedMapOf(
                Pair("mb", "mb"),
                Pair("thoseg", "thoseg"),
                Pair("00", "00 (Lindenfeld)"),
                Pair("1", "1 (Marbeck)"),
                Pair("2", "2 (Rosstal)"),
                Pair("thoseo", "thoseo (Outline - Velmora)")
            )
        }.also {
            model.add(it)
        }

        // At this point the model holds only the picker; rows arrive through onSelected.
        w.adapter?.updateData(model)
    }
}
