/*
 * Robolectric tests that drive the news list ("Aktuality") through its filter and sort menu
 * actions, and that build the filter trees for a section's controls. The first two tests launch
 * the app with AppStart.launch and open the list through openNews, which waits for the default
 * newest-first rows. They then tap a toolbar action found by its title and poll until the row
 * titles reach the expected list. The third test uses no screen: it builds a filter control and a
 * map-style control in memory, then observes both FilterTree LiveData values with observeForever
 * until each has arrived.
 */
package cz.jalmevel.cityguide

import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.BrowsingTest.Companion.await
import cz.jalmevel.cityguide.BrowsingTest.Companion.rowTitles
import cz.jalmevel.cityguide.BrowsingTest.Companion.tapTile
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterTreeSettings
import cz.jalmevel.cityguide.fragment.FilterDialogFragmentFinal
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.widget.FilterRowWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The FILTER and SORT controls of "Aktuality" (newest first by default, as its first sort option says).
 */
@RunWith(RobolectricTestRunner::class)
class FilterSortTest {

    /**
     * The row titles in the order the list shows before any filter or sort is applied; openNews
     * waits for exactly this order, so a change to the sample data's order breaks every test here.
     */
    private val newestFirst = listOf("Zimní údržba silnic", "Oprava náměstí začne v březnu", "Nové hřiště v parku")

    private fun openNews(a: MainActivity): ListFragmentFinal {
        a.tapTile("Aktuality")
        // Waiting for the exact order, not just for some rows, ensures the default sort has been
        // applied before any menu is tapped.
        return a.await { it.rowTitles() == newestFirst }
    }

    private fun ListFragmentFinal.tapMenu(titleRes: Int) {
        // The item is matched on its title against the resolved string resource; menu!! throws if
        // the options menu does not exist yet, and first throws if no title matches.
        val item = (0 until menu!!.size()).map { menu!!.getItem(it) }.first { it.title == getString(titleRes) }
        // The click goes to the item's action view, so actionView!! throws for an item that has
        // none.
        item.actionView!!.performClick()
    }

    @Test
    fun checkingAFilterLeavesOnlyTheItemsTaggedWithIt() {
        val a = AppStart.launch()
        val list = openNews(a)
        list.tapMenu(R.string.filter)
        // The filter dialog is a child fragment of the list under this tag, and waitFor polls
        // until it is there.
        AppStart.waitFor { list.childFragmentManager.findFragmentByTag("dialog_filtering_1") != null }
        val dialog = list.childFragmentManager.findFragmentByTag("dialog_filtering_1") as FilterDialogFragmentFinal
        // The dialog's rows fill in later, so the test waits until its adapter model holds at
        // least one FilterRowWidget.
        AppStart.waitFor({ "filter rows ${dialog.adapter?.model?.items}" }) { dialog.adapter?.model?.items.orEmpty().any { it is FilterRowWidget } }
        // Calls the "Sport" row's checked-change listener directly with a throwaway CheckBox, in
        // place of a tap; only the playground item is expected to remain.
        dialog.adapter!!.model.items.filterIsInstance<FilterRowWidget>().first { it.rowText == "Sport" }
            .onCheckedChanges!!.onCheckedChanged(CheckBox(a), true)
        AppStart.waitFor({ "rows ${a.rowTitles()}" }) { a.rowTitles() == listOf("Nové hřiště v parku") }
    }

    @Test
    fun choosingTheOtherSortOrdersByTheSortIndex() {
        val a = AppStart.launch()
        openNews(a).tapMenu(R.string.sorting)
        // The sort choice appears as an AlertDialog with a list, and getLatestDialog returns the
        // most recently shown dialog.
        AppStart.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val orders = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Od nejnovějších", "Podle pořadí"), (0 until orders.adapter.count).map { orders.adapter.getItem(it).toString() })
        // Simulates a tap on the second entry, "Podle pořadí", by building its row view and
        // passing position 1 and id 1.
        orders.performItemClick(orders.adapter.getView(1, null, orders), 1, 1)
        AppStart.waitFor({ "rows ${a.rowTitles()}" }) {
            a.rowTitles() == listOf("Oprava náměstí začne v březnu", "Nové hřiště v parku", "Zimní údržba silnic")
        }
    }

    @Test
    fun singleChoiceTreesWithNothingToChooseStartWithNothingChosen() {
        // a single-choice filter whose options hold no second level, and a style control with no style
        val filter = ControlFull().apply {
            type = ControlType.FILTER.value
            value = """{"exactlyOneCheckedLast": true}"""
            // Only a first-level option with no children, so nothing can be preselected.
            options = listOf(Option(1L, 1, value = "tema", name = "Téma", type = OptionType.FIRST_LEVEL_FILTER.value))
        }
        val style = ControlFull().apply { type = ControlType.MAPBOX_STYLE_CHANGE.value }
        val sections = listOf(SectionFull().apply { guid = 9001; controls = listOf(filter, style) })
        var filterTree: FilterTree? = null
        var styleTree: FilterTree? = null
        // The first observer gets the tree that asLiveData builds with its default arguments,
        // which this test expects to hold the FILTER control; the second asks for the map-style
        // control with the map-style settings.
        FilterTree.asLiveData(sections).observeForever { filterTree = it }
        FilterTree.asLiveData(sections, ControlType.MAPBOX_STYLE_CHANGE, FilterTreeSettings.mapboxStyle).observeForever { styleTree = it }
        AppStart.waitFor { filterTree != null && styleTree != null }
        assertEquals(emptySet<String>(), filterTree!!.settings.defaultValues)
        assertTrue(styleTree!!.selectedValueForMapStyles.all { it.isEmpty() })
    }
}
