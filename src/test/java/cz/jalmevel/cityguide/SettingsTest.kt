/*
 * Drives the settings screen of a launched MainActivity through AppStart's helpers. openSettings
 * finds the toolbar item by its title, clicks it through Robolectric's activity shadow and waits
 * until the settings fragment has widgets. The first test reads the row labels and counts
 * database.xml requests on AppStart.server before and after tapping the update button, expecting
 * exactly one more. The second test reports a tile move straight to the editor's recycler adapter,
 * saves, goes back and expects the dashboard to show the first two tiles swapped. Every tap calls
 * a widget's click listener directly instead of touching its view.
 */
package cz.jalmevel.cityguide

import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.waitFor
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.DashboardEditFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings screen from the dashboard toolbar, its data update and dashboard editing. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Polls cond through AppStart.waitFor; the message lambda describes the current screen and its
     * texts for the wait's report.
     */
    private fun MainActivity.until(what: String, cond: () -> Boolean) = waitFor({ "$what: ${screen()} ${texts(screen()?.view)}" }, done = cond)
    /**
     * first throws NoSuchElementException when no rounded button carries exactly this text.
     */
    private fun MainActivity.button(text: String) = widgets().filterIsInstance<RoundedButtonWidget>().first { it.text == text }
    /**
     * The listener gets the shown fragment's root view; both !! fail when no fragment or no view
     * is on screen.
     */
    private fun MainActivity.tap(text: String) = button(text).onClickListener!!.onClick(screen()!!.view!!)
    /**
     * Titles come in widget order, which is the order the drag test compares.
     */
    private fun MainActivity.tiles() = widgets().filterIsInstance<BasicDashboardWidget>().map { it.section.title }

    /** Taps the dashboard toolbar item of the settings section. */
    private fun openSettings(): MainActivity {
        val activity = AppStart.launch()
        // A lambda, so each poll reads the menu again; right after launch the menu may be null or
        // unfilled, and a null menu gives an empty list.
        val items = { (activity.screen() as BaseFragment).menu?.let { m -> (0 until m.size()).map { m.getItem(it) } }.orEmpty() }
        // Waiting for the item first keeps the first call on the next line from failing on an
        // empty menu.
        activity.until("toolbar") { items().any { it.title == "Nastavení" } }
        shadowOf(activity).clickMenuItem(items().first { it.title == "Nastavení" }.itemId)
        // Requiring widgets as well as the fragment type means the tests read a filled list.
        activity.until("settings") { activity.screen() is SettingsFragment && activity.widgets().isNotEmpty() }
        return activity
    }

    @Test
    fun settingsShowTheConfiguredSectionsAndUpdateTheData() {
        val activity = openSettings()
        // Each widget gives a TextWidget text, else a SwitchWidget title, else a button text; any
        // other widget drops out, so the indices below count only these rows.
        val rows = activity.widgets().mapNotNull { (it as? TextWidget)?.text ?: (it as? SwitchWidget)?.title ?: (it as? RoundedButtonWidget)?.text }
        // notifikace: a header and a switch per topic; aplikace: a header, dashboard editing and update; verze: the data version
        assertEquals(listOf("Notifikace", "Aktuality", "Koronavirus"), rows.take(3))
        // subList(9, 13) is half-open: four rows, ending at the update button; rows 3 to 8 go
        // unchecked.
        assertEquals(listOf("Poptávka", "Aplikace", "Upravit hlavní stránku", "Aktualizovat"), rows.subList(9, 13))
        // More than 13 rows means something follows the update button; the message prints all rows
        // on failure.
        assertTrue(rows.toString(), rows.size > 13)

        // Counting before the tap keeps imports already made during launch out of the comparison.
        val imports = AppStart.server.requests.count { it.path.endsWith("database.xml") }
        activity.tap("Aktualizovat")
        // The toast with R.string.actual_data marks the end of the update, so the request count is
        // read only after it.
        activity.until("updated") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.actual_data) }
        assertEquals(imports + 1, AppStart.server.requests.count { it.path.endsWith("database.xml") })
    }

    @Test
    fun draggedTilesKeepTheirNewOrderOnTheDashboard() {
        val activity = openSettings()
        activity.tap("Upravit hlavní stránku")
        activity.until("editor") { activity.screen() is DashboardEditFragment && activity.tiles().isNotEmpty() }
        val before = activity.tiles()
        // a drag of the first tile one place down, as the ItemTouchHelper reports it
        val adapter = activity.screen()!!.view!!.findRecycler()!!.adapter as MyDynamicWidgetRecyclerAdapter
        // The index counts all widgets, so anything before the first tile shifts it: with one
        // header in front, first is 1 and the move is 1 to 2.
        val first = activity.widgets().indexOfFirst { it is BasicDashboardWidget }
        adapter.onViewMoved(first, first + 1)
        val save = activity.findViewById<android.widget.Button>(R.id.savingButton)
        // The move must have enabled saving; on a disabled button performClick would do nothing.
        assertTrue(save.isEnabled)
        save.performClick()
        activity.until("back in settings") { activity.screen() is SettingsFragment }
        // Back from settings leads to the dashboard the next wait expects.
        activity.onBackPressed()

        // Excluding DashboardEditFragment keeps the editor from satisfying the wait should it also
        // count as a DashboardFragment.
        activity.until("dashboard") { activity.screen() is DashboardFragment && activity.screen() !is DashboardEditFragment && activity.tiles().isNotEmpty() }
        // Tiles A, B, C, D before the move are expected as B, A, C, D.
        assertEquals(listOf(before[1], before[0]) + before.drop(2), activity.tiles())
    }

    /**
     * Depth-first search: the view itself first, then each child in order; null when the tree
     * holds no RecyclerView.
     */
    private fun android.view.View.findRecycler(): RecyclerView? = this as? RecyclerView
        ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findRecycler() } }
}
