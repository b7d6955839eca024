/*
 * Opens the "Bazar" marketplace and checks the server's listing, then the item detail's rating,
 * report and comment actions, then a signed-in user posting a new item. openBazar launches the
 * app, taps the tile and waits until MPListFragment shows a known item, so every test starts from
 * a loaded list. Posted bodies are read from AppStart.backend.posted under their endpoint key, and
 * request headers from AppStart.server.requests. The Ui helpers scroll rows into view and find
 * views inside them. tearDown runs after each test, so a signed-in user never carries over into
 * the next one.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import android.widget.RatingBar
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.AppStart.waitFor
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.MpItemCreateFragment
import cz.jalmevel.cityguide.fragment.MpItemDetailFragment
import cz.jalmevel.cityguide.fragment.MpRatingDialogFragment
import android.widget.Button
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.CommentWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.cityguide.widget.MpRatingWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The marketplace "Bazar": the server's items, their detail with rating and reports, and a new item. */
@RunWith(RobolectricTestRunner::class)
class MarketplaceTest {

    /** StartedApp initializes WorkManager for each test's app; the next test's app starts it again, signed out. */
    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        FirebaseAuth.getInstance().signOut()
    }

    private fun openBazar(): MainActivity {
        val activity = AppStart.launch()
        Ui.tap(activity, "Bazar")
        // Waiting for "Jídelní stůl" rather than only for the screen type makes sure the server's
        // items have arrived.
        waitFor({ "screen ${activity.screen()} ${texts(activity.screen()?.view)}" }) { activity.screen() is MPListFragment && texts(activity.screen()!!.view).contains("Jídelní stůl") }
        return activity
    }

    @Test
    fun bazarListsTheServersItems() {
        val shown = texts(openBazar().screen()!!.view)
        // On failure, the message is the full list of texts on the screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("Dětské kolo", "Jídelní stůl")))
    }

    @Test
    fun itemDetailTakesARatingAndAReport() {
        val activity = openBazar()
        Ui.clickText(activity, "Dětské kolo")
        Ui.screenOf<MpItemDetailFragment>(activity)
        // row scrolls the rating widget into view, and the click goes to its row view.
        Ui.row(activity) { it is MpRatingWidget }.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("mp_rating_dialog") != null }
        val rating = activity.supportFragmentManager.findFragmentByTag("mp_rating_dialog") as MpRatingDialogFragment
        // lastHolder is set once the dialog's rating row is bound; the RatingBar is looked up
        // inside that row's view.
        waitFor { rating.ratingWidget.lastHolder != null && rating.sendButton != null }
        Ui.find<RatingBar>(rating.ratingWidget.lastHolder!!.itemView)!!.rating = 5f
        rating.sendButton!!.performClick()
        waitFor { AppStart.backend.posted["item_rate"].orEmpty().isNotEmpty() }
        // Five stars arrive as value 5.0 inside the "rating" object of the posted body.
        assertEquals(5.0, AppStart.backend.posted["item_rate"]!!.last().getJSONObject("rating").getDouble("value"), 0.0)

        Ui.clickText(activity, "Nahlásit nevhodný obsah")
        // The report dialog is the latest one shown; its text goes into the view with id
        // R.id.input.
        val report = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        report.findViewById<EditText>(R.id.input)!!.setText("Podvodná nabídka")
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { AppStart.backend.posted["item_report"].orEmpty().isNotEmpty() }
        // The report is posted with id 501, the id this item carries.
        assertEquals(501L, AppStart.backend.posted["item_report"]!!.last().getLong("id"))

        // a comment stays listed once it is posted
        waitFor { activity.widgets().any { it is RoundedButtonWidget && it.text == "Přidat komentář" } }
        // The click goes to the Button inside the row, not to the row view.
        Ui.find<Button>(Ui.row(activity) { it is RoundedButtonWidget && it.text == "Přidat komentář" })!!.performClick()
        val comment = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        comment.findViewById<EditText>(R.id.input)!!.setText("Je kolo ještě k mání?")
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.widgets().any { it is CommentWidget && it.comment?.text == "Je kolo ještě k mání?" } }
    }

    @Test
    fun signedInUserPostsANewItem() {
        // With no stored token, the first POST goes out under the Api scheme, which the assertion
        // below relies on.
        CityguidePrefs.firebaseAuthToken = null
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u-seller", "eva@city.example", "Eva", null, true))
        val activity = openBazar()
        val list = activity.screen() as MPListFragment
        // fabAdd stays null until the list's view is built.
        waitFor { list.fabAdd != null }
        list.fabAdd!!.performClick()
        val form = Ui.screenOf<MpItemCreateFragment>(activity)
        Ui.type(activity, "Název", "Stará lyže")
        Ui.field(activity, "Kategorie")!!.performClick()
        waitFor { form.childFragmentManager.findFragmentByTag("dialog_category") != null }
        // The category picker is a DialogFragment in the form's child manager. Its first
        // CompoundButton picks a category before the positive button confirms.
        val picker = (form.childFragmentManager.findFragmentByTag("dialog_category") as DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        waitFor { Ui.find<CompoundButton>(picker.window!!.decorView) != null }
        Ui.find<CompoundButton>(picker.window!!.decorView)!!.performClick()
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the form enables its send fab after the title and category are set.
        waitFor { form.fab?.isEnabled == true }
        form.fab!!.performClick()
        waitFor { AppStart.backend.items.values.any { it.optString("title") == "Stará lyže" } }
        val stored = AppStart.backend.items.values.single { it.optString("title") == "Stará lyže" }
        // refused (401) without the user's token, the call is sent again with it; the server records the signed-in seller
        val posts = AppStart.server.requests.filter { it.method == "POST" && it.path.endsWith("/api/item") }
        assertEquals(listOf("Api ${OneSignalUtils.id}", "Bearer u-seller"), posts.takeLast(2).map { it.headers["authorization"] })
        assertEquals("u-seller", stored.getJSONObject("creator").getString("uuid"))
    }
}
