/*
 * Launches MainActivity through AppStart.launch, with an intent or a custom application class, and
 * waits on a predicate over the shown fragment and its widgets. Start-up routing is checked for a
 * dynamic link, push extras and a promo stored for the device. Other tests tap rows by their label
 * and check the section list, its controls, and the intents that dial and web URLs start. The
 * companion's label maps each known widget type to its visible title, and shownLabels and tap
 * build on it. After each test resetWorkManager clears WorkManager's static instance so the next
 * test's StartedApp can initialize it again.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import androidx.work.impl.WorkManagerImpl
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launch routing (with a promo at start), section URL dispatch and the generic section list. */
@RunWith(RobolectricTestRunner::class)
class ShellNavigationTest {

    @After
    fun tearDown() = resetWorkManager()

    @Test
    fun dynamicLinkOpensTheDetailOfItsItem() {
        // The inner item URL is encoded with Uri.encode into the link parameter of the
        // dynamic-link URL.
        val link = "https://brarivel.page.link/?link=" + Uri.encode("https://app.city.example/link/100")
        // launch hands the intent to the activity and returns once the predicate holds.
        val activity = AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))) { it.screen() is DetailFragment && it.widgets().isNotEmpty() }
        assertTrue(activity.shownLabels().contains("Oprava náměstí začne v březnu"))
    }

    @Test
    fun pushExtrasOpenTheSectionWhenTheGuidIsASection() {
        // The intent carries only a guid; the wait below expects a section list, so guid 1 has to
        // name a section in the sample data.
        val intent = Intent().putExtra(DEEPLINK_ITEM_GUID, 1L)
        val activity = AppStart.launch(intent) { it.screen() is ListFragmentFinal && it.widgets().any { w -> w is ListItemWidgetV2 } }
        assertTrue(activity.shownLabels().contains("Nové hřiště v parku"))
    }

    @Test
    fun sectionListShowsItemsAndControls() {
        val activity = AppStart.launch()
        // Counted before the tap so the wait at the end notices a new request.
        val before = AppStart.server.requests.count { it.path.endsWith("database.xml") }
        activity.tap("Aktuality") { it.screen() is ListFragmentFinal && it.widgets().any { w -> w is ListItemWidgetV2 } }
        assertEquals(listOf("Zimní údržba silnic", "Oprava náměstí začne v březnu", "Nové hřiště v parku"), activity.widgets().filterIsInstance<ListItemWidgetV2>().map { it.titleText })
        assertTrue(activity.widgets().any { it is SearchWidget })
        // menu!! fails when the list fragment has no options menu.
        val menu = (activity.screen() as ListFragmentFinal).menu!!
        assertTrue((0 until menu.size()).any { menu.getItem(it).title == activity.getString(R.string.filter) })
        // UPDATE imports from the control's URL once the list opens
        AppStart.waitFor { AppStart.server.requests.count { it.path.endsWith("database.xml") } > before }
    }

    @Test
    @Config(application = DeviceWithPromo::class)
    fun promoOfTheDeviceOpensItsItemAtStart() {
        // DeviceWithPromo stores the device id before the app starts, and the launch waits for a
        // detail showing the promo's title.
        val activity = AppStart.launch { it.screen() is DetailFragment && it.shownLabels().contains("Adventní neděle na náměstí") }
        assertTrue(activity.screen() is DetailFragment)
    }

    @Test
    fun unknownAuthorityFallsBackToTheSectionList() {
        val activity = AppStart.launch()
        // Each tap waits for the label the next tap needs, so the following lookup finds its row.
        activity.tap("Odkazy") { it.widgets().any { w -> label(w) == "Archiv" } }
        activity.tap("Archiv") { it.widgets().any { w -> label(w) == "Povodně 2002" } }
        assertTrue(activity.screen() is ListFragmentFinal)
    }

    @Test
    fun sectionUrlsDialBrowseAndLink() {
        val activity = AppStart.launch()
        activity.tap("Odkazy") { it.widgets().any { w -> label(w) == "Archiv" } }
        // The application shadow records activities started through the app; nextStartedActivity
        // takes them off in order.
        val app = shadowOf(activity.application)

        activity.tap("Zavolat na radnici")
        // Read right after its own tap, so the dial and web intents can't be mixed up.
        val dial = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // For a tel: URI the scheme-specific part is the bare number.
        assertEquals("+420380000111", dial.data!!.schemeSpecificPart)

        activity.tap("Web města")
        val web = app.nextStartedActivity
        assertEquals("https://www.city.example/", web.dataString)
        // The session extra marks a Custom Tabs intent rather than a plain view intent.
        assertTrue(web.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // A section URL pointing at an item opens its detail inside the app instead of starting an
        // outside activity.
        activity.tap("Oprava náměstí") { it.screen() is DetailFragment && it.widgets().isNotEmpty() }
        assertTrue(activity.shownLabels().contains("Oprava náměstí začne v březnu"))
    }

    companion object {
        /** StartedApp initializes WorkManager for each test's App; its static instance outlives the test. */
        fun resetWorkManager() {
            // Reflection sets the private static sDefaultInstance to null; getDeclaredField throws
            // NoSuchFieldException if the WorkManager in use has no field of that name.
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            // Clears the delegate too, as StartedApp does before it initializes.
            WorkManagerImpl.setDelegate(null)
        }

        /**
         * Visible title per widget type; a tile without title and any other widget type give an
         * empty string.
         */
        fun label(w: MyDynamicWidget<*>): String = when (w) {
            is BasicDashboardWidget -> w.section.title ?: ""
            is ListItemWidgetV2 -> w.titleText
            is BasicButtonWidget -> w.title
            is TextWidget -> w.text
            is TextWidgetWithChromeTab -> w.text
            else -> ""
        }

        fun MainActivity.shownLabels() = widgets().map { label(it) }

        /** Taps the row (tile, list row, detail button) titled [title], then waits for [until]. */
        fun MainActivity.tap(title: String, until: ((MainActivity) -> Boolean)? = null) {
            // Fails with every label that is shown, so a missing row is easy to spot.
            val w = widgets().firstOrNull { label(it) == title } ?: error("no '$title' in ${shownLabels()}")
            // The fragment's view may be null here and is passed on as it is.
            w.onClickListener!!.onClick(screen()!!.view)
            // Without until the predicate is true at once, so the tap waits for nothing of its
            // own.
            AppStart.waitFor({ "${screen()} shows ${shownLabels()}" }) { until?.invoke(this) ?: true }
        }
    }
}

/** A device that ran the app before, with the OneSignal id the sample city holds a promo for. */
class DeviceWithPromo : StartedApp() {
    override fun onCreate() {
        // commit writes synchronously before super.onCreate, so the app's start-up already finds
        // the id.
        getSharedPreferences("OneSignal", MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "device-with-promo").commit()
        super.onCreate()
    }
}
