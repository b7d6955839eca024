/*
 * Launches the app, collects the section titles of the dashboard tiles and prints the screen's
 * class, the activity title and each tile. The assertion needs only three known titles somewhere
 * among the tiles, so extra tiles or another order don't fail it.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the app imports the sample city from the stand-in server and shows its
 * dashboard; prints the screen's title and tiles.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun showsTheDashboardOfTheImportedCity() {
        val activity = AppStart.launch()
        val tiles = activity.widgets().filterIsInstance<BasicDashboardWidget>().map { it.section.title }
        println("Screen: ${activity.screen()!!.javaClass.simpleName} – ${activity.title}")
        tiles.forEach { println("  tile: $it") }
        assertTrue(tiles.containsAll(listOf("Aktuality", "Kalendář akcí", "Mapa")))
    }
}
