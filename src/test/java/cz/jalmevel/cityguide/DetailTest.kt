/*
 * Opens an item's detail by tapping a path of titled rows, then checks what the detail shows and
 * which intents its contact rows start. openDetail taps each title except the last and waits until
 * the next title in the path is shown, so a tap never runs ahead of the list it targets. The last
 * tap waits for a DetailFragment holding more than one widget.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.shownLabels
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.tap
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The item detail and the contact actions it offers. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {

    @After
    fun tearDown() = ShellNavigationTest.resetWorkManager()

    private fun MainActivity.openDetail(vararg path: String) {
        path.dropLast(1).forEach { title ->
            tap(title) { it.screen()?.javaClass != null && it.widgets().any { w -> w is ListItemWidgetV2 } && it.shownLabels().contains(path[path.indexOf(title) + 1]) }
        }
        tap(path.last()) { it.screen() is DetailFragment && it.widgets().size > 1 }
    }

    @Test
    fun rowOpensDetailWithTitleTextDatesAndPlace() {
        val activity = AppStart.launch()
        activity.openDetail("Aktuality", "Oprava náměstí začne v březnu")
        val labels = activity.shownLabels()
        assertTrue(labels.contains("Oprava náměstí začne v březnu"))
        assertTrue(labels.contains("Rekonstrukce potrvá do října."))
        assertTrue(labels.contains("Velké náměstí"))
        // The dates are checked only by their year.
        assertTrue(labels.any { it.contains("2027") })
    }

    @Test
    fun contactsCallMailAndBrowse() {
        val activity = AppStart.launch()
        activity.openDetail("Úřad", "Odbory", "Odbor dopravy")
        val app = shadowOf(activity.application)

        activity.tap("Podatelna")
        // Each tap starts one activity, and nextStartedActivity takes it off the queue, so each
        // check sees only the intent of its own tap.
        val call = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("+420 380 000 111", call.data!!.schemeSpecificPart)

        activity.tap("E-mail")
        val mail = app.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("podatelna@city.example", mail.data!!.schemeSpecificPart)

        activity.tap("Web")
        val web = app.nextStartedActivity
        assertEquals("https://www.city.example/urad", web.dataString)
        // EXTRA_SESSION marks the intent as a Custom Tabs launch rather than a plain VIEW intent.
        assertTrue(web.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // the data box id is shared, as it can't be opened by an intent
        activity.tap("Datová schránka")
        // The started intent is a wrapper whose EXTRA_INTENT holds the SEND intent carrying the id
        // as text.
        val box = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "ab3cd4e", box.action to box.getStringExtra(Intent.EXTRA_TEXT))
    }
}
