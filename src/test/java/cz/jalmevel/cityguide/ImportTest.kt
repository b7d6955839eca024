/*
 * Drives the app under Robolectric to check three things: that the city's XML is imported into the
 * Room database, that the network clients send the expected authorization header, and that the
 * developer dialog and debug menu work. Each test starts the app with AppStart.launch and moves
 * between screens by calling widgets' click listeners through tap. It reads stored rows through db
 * on the IO dispatcher. tap and openSettings both block on AppStart.waitFor, so every step has
 * settled before the next one starts. The kept preferences are reset on both sides of every test,
 * so one test's dev mode, token or plate never reaches the next.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.content.Intent
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.DebugIconFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

/** The XML import into Room, the clients' auth headers, the developer dialog and debug menu. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /** Dev mode, the sign-in token and the plate are kept in preferences that outlive a test's App. */
    @Before @After
    fun clearKeptPrefs() {
        // Resetting in both @Before and @After keeps a test that fails midway from leaving dev
        // mode, a token or a plate behind for the next test's app.
        DevPrefs.setDevMode(false)
        CityguidePrefs.firebaseAuthToken = null
        CityguidePrefs.mplaRz = null
    }

    /**
     * Runs the block against DB on Dispatchers.IO and blocks the test thread until it returns, so
     * assertions get the query result directly.
     */
    private fun <T> db(read: CityguideDatabase.() -> T): T = runBlocking(Dispatchers.IO) { DB.read() }

    /**
     * Gives the text a user sees on a widget, which is what tests match on. Widget kinds without a
     * label give an empty string, and that never starts with a non-empty title.
     */
    private fun label(w: MyDynamicWidget<*>): String = when (w) {
        is BasicDashboardWidget -> w.section.title ?: ""
        is RoundedButtonWidget -> w.text
        is TextWidget -> w.text
        else -> ""
    }

    /**
     * Prefix matching lets a title like "Verze:" find a row whose text goes on past it. When
     * nothing matches, the error lists every label on the screen. The listener is called directly
     * with the screen's view. The call then waits until `until` holds; the default is already
     * true.
     */
    private fun MainActivity.tap(title: String, until: (MainActivity) -> Boolean = { true }) {
        val w = widgets().firstOrNull { label(it).startsWith(title) } ?: error("no '$title' in ${widgets().map { label(it) }}")
        w.onClickListener!!.onClick(screen()!!.view)
        AppStart.waitFor({ "${screen()} shows ${widgets().map { label(it) }}" }) { until(this) }
    }

    /** Opens Settings from the dashboard's toolbar, as its menu item does. */
    private fun MainActivity.openSettings() {
        // The fragment's menu may not exist yet when the dashboard appears, so this waits until it
        // holds an item titled "Nastavení" before reading it.
        AppStart.waitFor { (screen() as BaseFragment).menu?.let { m -> (0 until m.size()).any { m.getItem(it).title == "Nastavení" } } == true }
        val menu = (screen() as BaseFragment).menu!!
        // The Robolectric shadow clicks the item by its id, so the activity's own menu handling
        // opens Settings.
        shadowOf(this).clickMenuItem((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Nastavení" }.itemId)
        AppStart.waitFor { screen() is SettingsFragment && widgets().isNotEmpty() }
    }

    @Test
    fun theStartImportsTheCityIntoRoom() {
        // left from an earlier import: an item the server now deletes, and one whose icon the new data leaves unset
        db { itemDao().insert(listOf(Item(guid = 999, title = "Zrušená akce"), Item(guid = 100, title = "Stará zpráva", iconUrl = "https://app.city.example/files/plain.png"))) }
        // The first launch imports over the two seeded rows.
        AppStart.launch()

        // Asking for 100, 200 and 999 and expecting only [100, 200] shows two things at once: 999
        // was removed and 200 was added.
        val items = db { itemDao().getList(listOf(100L, 200L, 999L)) }.sortedBy { it.guid }
        assertEquals(listOf(100L, 200L), items.map { it.guid })
        assertEquals("Oprava náměstí začne v březnu", items[0].title)
        // text attributes are XML: their entities read as the characters they stand for
        assertEquals("Lázně & posilovna", db { itemDao().getList(listOf(301L)) }.single().title)
        // Item 100 got a new title but keeps its stored icon, because the new data leaves the icon
        // unset.
        assertEquals("https://app.city.example/files/plain.png", items[0].iconUrl)
        assertEquals(listOf("Aktuality", "Kontakty"), db { sectionDao().getList(listOf(1L, 41L)) }.sortedBy { it.guid }.map { it.title })
        assertEquals("zona-a", db { attributeDao().getList(listOf(8L)) }.single().value)
        assertEquals("18.12.2030 10:00", SimpleDateFormat("dd.MM.yyyy HH:mm").format(db { dateDao().getList(listOf(1L)) }.single().startDate!!))
        assertEquals("+420 380 000 111", db { contactDao().getList(listOf(1L)) }.single().value)
        assertEquals(15, db { controlDao().getList(listOf(4L)) }.single().type)
        assertEquals("Od nejnovějších", db { optionDao().getList(listOf(4L)) }.single().value)
        // The diff URL stored in the content row is the one the second launch below reads from.
        assertEquals("https://app.city.example/control/data/brarivel3/output/diff/cs/database.xml", db { contentDao().getContent() }!!.updateContentUrl)

        // the next start imports what was added since from that URL
        AppStart.launch()
        // The second import can still be running when launch returns, so the test waits for item
        // 1842 instead of asserting at once.
        AppStart.waitFor { db { itemDao().getList(listOf(1842L)) }.singleOrNull()?.title == "Povodně 2013" }
    }

    @Test
    fun clientsSendTheirAuthorizationHeaders() {
        val activity = AppStart.launch()
        // Counts the requests made so far, taps the Bazar tile, and waits for a new /items request
        // with slug bazar. It then returns that request's authorization header.
        fun bazaarAuth(): String? {
            val asked = AppStart.server.requests.size
            activity.tap("Bazar") { AppStart.server.requests.drop(asked).any { it.path.endsWith("/items") && it.param("slug") == "bazar" } }
            return AppStart.server.requests.drop(asked).first { it.path.endsWith("/items") }.headers["authorization"]
        }
        // Without a sign-in, the header is the Api scheme followed by the OneSignal id.
        assertEquals("Api ${OneSignalUtils.id}", bazaarAuth())

        // signed in through Firebase
        CityguidePrefs.firebaseAuthToken = "token-1"
        // Going back to the dashboard puts the Bazar tile on screen again for the second tap.
        activity.onBackPressed()
        AppStart.waitFor { activity.widgets().any { it is BasicDashboardWidget } }
        assertEquals("Bearer token-1", bazaarAuth())

        // MPLA: the street-parking price of the saved plate, asked with the city's MPLA token (a token of this test's own)
        CityguidePrefs.mplaRz = "1AB2345"
        // The city's token is saved here and restored in finally, so later tests see the original
        // value even if an assertion fails.
        val cityToken = c.mplaToken
        c.mplaToken = "mpla-token-1"
        try {
            // A second launch with DEEPLINK_ITEM_GUID 300 opens that item's detail directly. The
            // condition waits until its "MPLA platba" row is shown.
            val detail = AppStart.launch(Intent().putExtra(DEEPLINK_ITEM_GUID, 300L)) { it.screen() is DetailFragment && it.widgets().any { w -> label(w) == "MPLA platba" } }
            detail.tap("MPLA platba") { AppStart.server.requests.any { it.path.endsWith("/plate/1AB2345") } }
            // The plate request carries the bare MPLA token, with no scheme prefix in front of it.
            assertEquals("mpla-token-1", AppStart.server.requests.last { it.path.endsWith("/plate/1AB2345") }.headers["authorization"])
        } finally {
            c.mplaToken = cityToken
        }
    }

    @Test
    fun theVersionRowOpensTheDeveloperDialogWhichSwitchesDevMode() {
        val activity = AppStart.launch()
        activity.openSettings()
        // The version row's click shows a DevDialogFragment tagged "debug_dialog"; the wait ends
        // when that fragment is found.
        activity.tap("Verze:") { it.supportFragmentManager.findFragmentByTag("debug_dialog") is DevDialogFragment }
        val info = activity.supportFragmentManager.findFragmentByTag("debug_dialog") as DevDialogFragment
        // Re-reads the dialog model's text rows on each call, so it shows what the taps below
        // changed.
        fun shown() = info.model.items.filterIsInstance<TextWidget>().map { it.text }
        AppStart.waitFor { info.dialog?.isShowing == true }
        assertTrue(shown().any { it.startsWith("Verze:") && "Importer DB:" in it })

        // more than five taps on the blank button switch dev mode on and reveal the importer URL
        val blank = (info.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)
        // Six is the smallest number of taps above the five the comment names.
        repeat(6) { blank.performClick() }
        assertTrue(DevPrefs.getDevMode())
        assertTrue(shown().contains("Importer URL: https://app.city.example/control/data/brarivel3/output/diff/cs/database.xml"))
    }

    @Test
    fun theDebugMenuImportsTheTestXmlAndOpensTheLoggerAndIcons() {
        // Dev mode is switched on before the app starts; clearKeptPrefs switches it off again
        // after the test.
        DevPrefs.setDevMode(true)
        val activity = AppStart.launch()
        activity.openSettings()

        activity.tap("Importovat XML") { ShadowDialog.getLatestDialog() is AlertDialog }
        val sources = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // the test source of importDebugUrls: the test feed's item
        sources.performItemClick(sources.adapter.getView(1, null, sources), 1, 1)
        // The test feed's import is done once item 1841 is stored. On timeout, the message lists
        // the paths that were requested.
        AppStart.waitFor({ "asked ${AppStart.server.requests.map { it.path }}" }) { db { itemDao().getList(listOf(1841L)) }.isNotEmpty() }

        // the logger lays out its picker, then shows the log picked in it
        DebugLogManager.log(DebugLogManager.Type.BEACON_SCAN, "beacon 1,2 in range")
        // Matches the label exactly and clicks the listener with the Settings screen's view.
        activity.widgets().first { label(it) == "Záznamy" }.onClickListener!!.onClick(activity.screen()!!.view)
        AppStart.waitFor { activity.screen() is LoggerFragment && Ui.find<Spinner>(activity.screen()!!.requireView()) != null }
        Ui.find<Spinner>(activity.screen()!!.requireView())!!.setSelection(1)
        AppStart.waitFor({ AppStart.texts(activity.screen()?.view).toString() }) { AppStart.texts(activity.screen()?.view).any { it.endsWith("beacon 1,2 in range") } }
        activity.onBackPressed()
        // Runs the pending back transaction now, so the wait below checks Settings rather than the
        // leaving logger.
        activity.supportFragmentManager.executePendingTransactions()
        AppStart.waitFor { activity.screen() is SettingsFragment && activity.widgets().isNotEmpty() }
        activity.tap("Prohlédnout ikony") { it.screen() is DebugIconFragment }
    }
}
