/*
 * Turns on options the sample city leaves off: bottom tabs, onboarding pages, sharing and area
 * notifications. Each test overwrites fields of c, drives MainActivity as a user would, and
 * restores the saved values in finally, so a failed assertion doesn't carry the option into later
 * tests. The bottom-tab test also serves a reduced copy of the city, swapping CityBackend's data
 * folder by reflection and clearing leftover tables before launch. After every test,
 * ShellNavigationTest.resetWorkManager runs.
 */
package cz.jalmevel.cityguide

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.waitFor
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.shownLabels
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.tap
import cz.jalmevel.cityguide.config.LocalizedNotification
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.config.OnBoardingPage
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.SettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.RoundedButtonMap
import cz.jalmevel.cityguide.widget.SwitchWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.CityBackend
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Parts this city's settings leave off, turned on as another city would. */
@RunWith(RobolectricTestRunner::class)
class CityOptionsTest {

    @After
    fun tearDown() = ShellNavigationTest.resetWorkManager()

    @Test
    fun bottomTabsShowTheDashboardSectionsAndOpenThem() {
        val saved = c.dashboard.showBottomTabBar
        c.dashboard.showBottomTabBar = true
        var started: MainActivity? = null
        try {
            servingACityOfFourTiles {
                val activity = AppStart.launch().also { started = it }
                val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                // Waits until the tab menu has at least one entry before reading its titles.
                waitFor({ "tabs ${tabs.menu.size()}" }) { tabs.menu.size() > 0 }
                assertEquals(View.VISIBLE, tabs.visibility)
                val titles = (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() }
                // These are the four sections that servingACityOfFourTiles keeps as type 1, and
                // the dashboard tiles must have the same titles in the same order.
                assertEquals(listOf("Aktuality", "Kalendář akcí", "Mapa", "Úřad"), titles)
                assertEquals(titles, activity.widgets().filterIsInstance<BasicDashboardWidget>().map { it.section.title })

                // Setting selectedItemId acts as a tap on the tab with that title; first throws if
                // no tab has it.
                fun select(tab: String) { tabs.selectedItemId = (0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.first { it.title == tab }.itemId }
                select("Aktuality")
                waitFor({ "${activity.screen()} shows ${activity.shownLabels()}" }) { activity.screen() is ListFragmentFinal && activity.widgets().any { it is ListItemWidgetV2 } }
                assertTrue(activity.shownLabels().contains("Zimní údržba silnic"))
                // another list tab
                select("Úřad")
                waitFor({ "${activity.screen()} shows ${activity.shownLabels()}" }) { activity.shownLabels().contains("Odbory") }
            }
        } finally {
            c.dashboard.showBottomTabBar = saved
            // the activity outlives the test and the database is the JVM's: its tabs and the tab's list would meet the
            // next test's imports, so the tabs are let go and the activity is back on its dashboard
            started?.let {
                ViewModelProviders.of(it).get(CityguideViewModel::class.java).sectionsTabbar.removeObservers(it)
                // executePendingTransactions makes the navigation to the dashboard happen now,
                // before finally returns.
                it.navigator.navigateToDashboard()
                it.supportFragmentManager.executePendingTransactions()
            }
        }
    }

    /**
     * A city with bottom tabs keeps to the tab bar's five (BottomNavigationView takes no more): the sample city
     * with its first four sections left on the dashboard is served in its place.
     */
    private fun servingACityOfFourTiles(run: () -> Unit) {
        // The served folder is a private field of CityBackend, so it is read and replaced by
        // reflection.
        val data = CityBackend::class.java.getDeclaredField("data").apply { isAccessible = true }
        val sample = data.get(AppStart.backend) as File
        val city = Files.createTempDirectory("tabs-city").toFile()
        // The sample's files are linked rather than copied, so only the database XML differs from
        // the sample.
        Files.createSymbolicLink(File(city, "files").toPath(), File(sample, "files").absoluteFile.toPath())
        val content = "control/data/brarivel3/output/current/cs/database.xml"
        // Every Section whose guid is above 4 has type="1" changed to type="7". For example, guid
        // 3 keeps type 1, while guid 12 becomes type 7; sections of other types never match,
        // because the pattern needs type="1" right after the guid.
        File(city, content).apply { parentFile.mkdirs() }.writeText(File(sample, content).readText()
            .replace(Regex("<Section guid=\"(\\d+)\" type=\"1\"")) { if (it.groupValues[1].toInt() <= 4) it.value else it.value.replace("type=\"1\"", "type=\"7\"") })
        // From here on AppStart.backend serves the reduced city; the finally below puts the sample
        // back.
        data.set(AppStart.backend, city)
        // a fresh install of this city: no tiles left from an earlier test's import, which may still
        // be saving the sample city, partly on the main thread, so the tables are cleared until a
        // second of the main looper's work passes with no section
        do {
            runBlocking(Dispatchers.IO) { DB.clearAllTables() }
            // Each of the ten rounds idles the main looper for 100 ms of its clock and sleeps 100
            // ms of real time, giving about one second for leftover saving to land.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
        } while (runBlocking(Dispatchers.IO) { DB.query("SELECT COUNT(*) FROM Section", null).use { it.moveToFirst(); it.getInt(0) } } > 0)
        try {
            run()
        } finally {
            data.set(AppStart.backend, sample)
            Files.delete(File(city, "files").toPath())  // the link only, not the sample's files
            // The link is already gone at this point, so deleteRecursively has no path into the
            // sample's files.
            city.deleteRecursively()
        }
    }

    @Test
    fun firstStartShowsTheTutorialPagesThenTheDashboard() {
        val saved = c.onBoardingPages
        // Two pages make both button labels visible: Další on the first page and Začít on the
        // last.
        c.onBoardingPages = listOf(OnBoardingPage("Vítejte", "Průvodce městem v kapse."), OnBoardingPage("Zprávy", "Novinky z radnice."))
        // Cleared before launch so the tutorial shows, and cleared again in finally, because
        // showing it sets the flag.
        forgetTheTutorial()
        try {
            // launch's condition waits until the first tutorial page is the screen and shows its
            // title.
            val activity = AppStart.launch { it.screen() is TutorialTabFragment && texts(it.screen()?.view).contains("Vítejte") }
            val view = activity.screen()!!.requireView()
            val button = view.findViewById<Button>(R.id.button)
            assertEquals("Další", button.text.toString())
            // The flag is already set while the first page is showing, not only after the user
            // finishes.
            assertTrue(CityguidePrefs.getTutorialShown())

            button.performClick()
            waitFor({ "page ${view.findViewById<ViewPager>(R.id.viewPager).currentItem}" }) { view.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
            assertTrue(texts(view).contains("Novinky z radnice."))
            assertEquals("Začít", button.text.toString())

            // A click on the last page leaves the tutorial for the dashboard.
            button.performClick()
            waitFor({ "${activity.screen()}" }) { activity.screen() is DashboardFragment && activity.widgets().any { it is BasicDashboardWidget } }
        } finally {
            c.onBoardingPages = saved
            forgetTheTutorial()
        }
    }

    @Test
    fun shareSendsTheShortLinkOfTheItem() {
        val saved = c.shareEnabled
        c.shareEnabled = true
        try {
            val activity = AppStart.launch()
            // an app that takes shared text
            val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
            shadowOf(activity.packageManager).apply {
                // Registered in the shadow package manager, so an activity that handles
                // ACTION_SEND with text/plain exists.
                addActivityIfNotPresent(mail)
                addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
            }
            activity.tap("Aktuality") { it.screen() is ListFragmentFinal && it.widgets().any { w -> w is ListItemWidgetV2 } }
            activity.tap("Oprava náměstí začne v březnu") { it.screen() is DetailFragment && it.widgets().size > 1 }
            Ui.menu(activity, activity.getString(R.string.share))

            val app = shadowOf(activity.application)
            var started: Intent? = null
            // started is assigned inside the condition, so the intent taken off the queue is kept
            // for the checks below.
            waitFor({ "started nothing" }) { started = app.nextStartedActivity; started != null }
            assertEquals(Intent.ACTION_CHOOSER, started!!.action)
            // The chooser carries the actual SEND intent in EXTRA_INTENT.
            val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("Oprava náměstí začne v březnu", send.getStringExtra(Intent.EXTRA_SUBJECT))
            // the short link that is sent leads to the item
            val opened = FirebaseDynamicLinks.getInstance().getDynamicLink(Intent(Intent.ACTION_VIEW, Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)))).result
            assertEquals("${c.deeplinkUrl}/100", opened!!.link.toString())
        } finally {
            c.shareEnabled = saved
        }
    }

    @Test
    fun areaButtonOpensASwitchPerLocationAndSavesTheChoice() {
        val savedNotifications = c.notifications
        val savedCategories = c.settingsCategories
        // Only the third argument, the two area names, is filled; the two lists before it are
        // empty.
        val areas = Notifications(localizedNotification = LocalizedNotification(emptyList(), emptyList(), listOf("Centrum", "Vratislavice"), "Oblasti"))
        c.notifications = areas
        // Puts a notifikace_new category holding these areas ahead of the saved categories.
        c.settingsCategories = SettingsCategories(listOf("notifikace_new" to areas) + savedCategories.map)
        try {
            val activity = AppStart.launch()
            // Reads the current screen's menu afresh on every poll.
            val items = { (activity.screen() as BaseFragment).menu?.let { m -> (0 until m.size()).map { m.getItem(it) } }.orEmpty() }
            waitFor { items().any { it.title == "Nastavení" } }
            shadowOf(activity).clickMenuItem(items().first { it.title == "Nastavení" }.itemId)
            waitFor({ "${activity.screen()}" }) { activity.screen() is SettingsFragment && activity.widgets().any { it is RoundedButtonMap } }

            val button = activity.widgets().filterIsInstance<RoundedButtonMap>().single()
            assertEquals(activity.getString(R.string.select_area), button.text)
            button.onClickListener!!.onClick(activity.screen()!!.view)
            val dialog = { activity.supportFragmentManager.findFragmentByTag("notif_dialog") as? SettingsLocalizedNotifDialogFragment }
            // Waits until the dialog is both showing and holds its list of switches.
            waitFor({ "dialog ${dialog()}" }) { dialog()?.dialog?.isShowing == true && dialog()!!.adapter!!.model.items.isNotEmpty() }
            assertEquals(listOf("Centrum", "Vratislavice"), dialog()!!.adapter!!.model.items.map { (it as SwitchWidget).title })

            val list = Ui.find<RecyclerView>(dialog()!!.dialog!!.window!!.decorView)!!
            // The row at position 1 has a view holder only once the RecyclerView has laid it out.
            waitFor { list.findViewHolderForAdapterPosition(1) != null }
            Ui.find<SwitchCompat>(list.findViewHolderForAdapterPosition(1)!!.itemView)!!.performClick()
            // A waitFor whose condition holds at once lets pending work run before the checks
            // below.
            waitFor { true }
            // Switching on the second row stores only Vratislavice, and the button then shows that
            // area instead of the select_area text.
            assertEquals(setOf("Vratislavice"), CityguidePrefs.getLocalizedNotif())
            assertEquals("Vratislavice", button.text)
        } finally {
            c.notifications = savedNotifications
            c.settingsCategories = savedCategories
            // Removes every stored area, so the next test starts with none.
            CityguidePrefs.getLocalizedNotif().forEach { CityguidePrefs.removeLocalizedNotif(it) }
        }
    }

    /** Clears the flag of a shown tutorial. */
    private fun forgetTheTutorial() = AppStart.cityguidePrefs().edit().remove("TUTORIAL_SHOWED").commit()
}
