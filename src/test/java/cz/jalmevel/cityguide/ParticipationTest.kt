/*
 * Fills in and sends the app's civic forms and checks the bodies that reach AppStart.backend. The
 * forms are an event proposal, a defect report, a survey, a news rating and an offer made in the
 * list editor. Ui, shared with MarketplaceTest, does the driving: it finds dashboard tiles,
 * RecyclerView rows by their widget, fields by hint, dialogs and menu items, and waits after each
 * step through AppStart.waitFor. The event and defect forms need a photo from pickImage and a
 * place from pickPlace before their send button is enabled. tearDown runs after every test, so
 * each app starts WorkManager anew and no Firebase user carries over.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import android.widget.RatingBar
import cz.jalmevel.cityguide.fragment.DefectsFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SurveyDetailFragment
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.et_kutils.defects.DefectWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImagePickWidget
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.waitFor
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.LocationPickerFragment
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Civic participation: what a user sends from the forms reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ParticipationTest {

    /** StartedApp initializes WorkManager for each test's app; the next test's app starts it again, signed out. */
    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun proposedEventReachesTheServer() {
        val activity = AppStart.launch()
        Ui.tap(activity, "Navrhnout akci")
        val form = Ui.screenOf<EventFragment>(activity)
        Ui.type(activity, "Název akce", "Jarmark řemesel")
        Ui.type(activity, "Popis akce", "Ukázky starých řemesel.")
        Ui.type(activity, "E-mail odesílatele", "poradatel@city.example")
        // the date range: the "from" picker with its date, then its time (the end stays an hour later)
        activity.findViewById<View>(R.id.fromButton).performClick()
        // The month in updateDate is zero-based, so 2030, 5, 1 is the first of June. The sent
        // dateFrom therefore starts with "01.06.2030".
        Ui.accept((ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 5, 1) })
        // Accepting the date opens the time picker, which is now the latest dialog and is accepted
        // as it is.
        Ui.accept(ShadowDialog.getLatestDialog())
        // Position 1 of the form's category picker; the body below is sent with type "Sport".
        Ui.choose(activity, 1)
        // a photo added after the dates and the category rebuilds the form, which keeps them
        activity.widgets().filterIsInstance<ImagePickWidget>().first().btnOnClick!!.onClick(View(activity))
        Ui.pickImage(activity)
        Ui.pickPlace(activity, form)
        // single() also asserts that the form has exactly one send button.
        waitFor { activity.widgets().filterIsInstance<RoundedButtonWidget>().single().isEnable }
        Ui.button(activity).performClick()
        waitFor { AppStart.backend.posted["events"].orEmpty().isNotEmpty() }
        val sent = AppStart.backend.posted["events"]!!.last()
        assertEquals("Jarmark řemesel", sent.getString("name"))
        assertEquals("poradatel@city.example", sent.getString("email"))
        // take(10) keeps the date and drops the time that follows it.
        assertEquals("01.06.2030", sent.getString("dateFrom").take(10))
        assertEquals("Sport", sent.getString("type"))
    }

    @Test
    fun reportedDefectIsSentAndListedAsTicket() {
        val activity = AppStart.launch()
        // Storage permission is granted before the form opens, so the photo step meets no
        // permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Ui.tap(activity, "Závady")
        Ui.screenOf<DefectsListFragment>(activity)
        Ui.menu(activity, "Nová")
        val form = Ui.screenOf<DefectsFragment>(activity)
        // The quotes and ampersand must come back unchanged, both in the sent body and in the
        // ticket list.
        Ui.type(activity, "Název závady", "Lampa \"U kašny\" & koš")
        Ui.type(activity, "E-mail odesílatele", "obcan@city.example")
        Ui.type(activity, "Popis závady", "Nesvítí od pondělí.")
        // without a photo and a place the form can't be sent yet
        assertFalse(activity.widgets().filterIsInstance<RoundedButtonWidget>().single().isEnable)
        // the photo: the picker's button, "Galerie" in the chooser, then the gallery's answer
        activity.widgets().filterIsInstance<ImagePickWidget>().first().btnOnClick!!.onClick(View(activity))
        Ui.pickImage(activity)
        Ui.pickPlace(activity, form)
        waitFor { activity.widgets().filterIsInstance<RoundedButtonWidget>().single().isEnable }
        Ui.button(activity).performClick()
        // Sending returns to DefectsListFragment. The wait also needs a posted body, since the
        // screen alone doesn't prove the post went out.
        waitFor({ "screen ${activity.screen()}, asked ${AppStart.server.requests.map { it.path }}" }) { activity.screen() is DefectsListFragment && AppStart.backend.posted["defects"].orEmpty().isNotEmpty() }
        val sent = AppStart.backend.posted["defects"]!!.last()
        // name, desc and userId are read in that order and compared against the typed title, the
        // description and the device's OneSignal id.
        assertEquals(listOf("Lampa \"U kašny\" & koš", "Nesvítí od pondělí.", OneSignalUtils.id), listOf("name", "desc", "userId").map { sent.getString(it) })
        // the user's tickets list it under the title it was sent with
        waitFor { activity.widgets().any { it is DefectWidget && it.titleText == "Lampa \"U kašny\" & koš" } }
    }

    @Test
    fun surveyAnswersAreSentWithTheDeviceId() {
        val activity = AppStart.launch()
        Ui.tap(activity, "Ankety")
        // With Fragment as the type, any screen that has widgets is accepted, so this only waits
        // for the survey list to load.
        Ui.screenOf<Fragment>(activity)
        Ui.clickText(activity, "Anketa o parku")
        Ui.screenOf<SurveyDetailFragment>(activity)
        Ui.clickText(activity, "Chodíte do parku?")
        Ui.clickText(activity, "Občas")
        Ui.menu(activity, "Odeslat")
        // The submit dialog is the latest one shown; its first EditText takes the address.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        Ui.find<EditText>(dialog.window!!.decorView)!!.setText("obcan@city.example")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { AppStart.backend.posted["surveys"].orEmpty().isNotEmpty() }
        val sent = AppStart.backend.posted["surveys"]!!.last()
        // answers[0] is the body key of the first question's answer.
        assertEquals("Občas", sent.getString("answers[0]"))
        assertEquals(OneSignalUtils.id, sent.getString("oneSignalId"))
    }

    @Test
    fun signedInUserRatesTheNews() {
        val activity = AppStart.launch()
        // The user is signed in after launch, before the news rating is opened.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u-rate", "jana@city.example", "Jana", null, true))
        Ui.tap(activity, "Aktuality")
        Ui.screenOf<Fragment>(activity)
        Ui.clickText(activity, "Oprava náměstí začne v březnu")
        waitFor { activity.widgets().any { it is RoundedButtonWidget && it.text == "Ohodnotit" } }
        // The click goes to the Button inside the row, or to the row itself if no Button is found.
        Ui.row(activity) { it is RoundedButtonWidget && it.text == "Ohodnotit" }.let { Ui.find<android.widget.Button>(it)!!.performClick() }
        waitFor { activity.supportFragmentManager.findFragmentByTag("rating_dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("rating_dialog") as RatingDialogFragment
        waitFor { dialog.ratingWidget.lastHolder != null }
        Ui.find<RatingBar>(dialog.ratingWidget.lastHolder!!.itemView)!!.rating = 4f
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { AppStart.backend.posted["ratings"].orEmpty().isNotEmpty() }
        // The rating is posted as guid "news-100" with the rating "4" as a string.
        assertEquals("news-100" to "4", AppStart.backend.posted["ratings"]!!.last().let { it.getString("guid") to it.getString("rating") })
    }

    @Test
    fun offerCreatedInTheEditorIsListed() {
        val activity = AppStart.launch()
        Ui.tap(activity, "Nabídky")
        val list = Ui.screenOf<ListEditorFragmentFinal>(activity)
        // fab stays null until the editor list's view is built.
        waitFor { list.fab != null }
        list.fab!!.performClick()
        Ui.screenOf<EditorItemFragment>(activity)
        Ui.type(activity, "Název", "Hlídání dětí")
        Ui.type(activity, "Popis", "Odpoledne po škole.")
        Ui.button(activity).performClick()
        // On timeout, the message also lists every request as method, path and query.
        waitFor({ "screen ${activity.screen()} ${texts(activity.screen()?.view)} asked ${AppStart.server.requests.map { it.method + it.path + it.query }}" }) { activity.screen() is ListEditorFragmentFinal && texts(activity.screen()!!.view).contains("Hlídání dětí") }
        val stored = AppStart.backend.items.values.single { it.optString("title") == "Hlídání dětí" }
        // The stored offer has "nabidky" as its parent_section and the device's OneSignal id as
        // its creator.
        assertEquals("nabidky" to OneSignalUtils.id, stored.getString("parent_section") to stored.getString("creator"))

        // the row opens the offer itself, with edit and delete for the device's own item
        Ui.clickText(activity, "Hlídání dětí")
        waitFor({ "${activity.screen()} ${texts(activity.screen()?.view)}" }) { activity.screen() is DetailFragment && texts(activity.screen()!!.view).contains("Hlídání dětí") }
        // Re-reads the options menu's titles on each call, since the detail adds its items after
        // it is shown.
        val menu = { shadowOf(activity).optionsMenu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } } }
        waitFor({ "menu ${menu()}" }) { menu().containsAll(listOf("Smazat", "Editovat")) }
    }
}

/** Taps and typing through the app's own views, shared by the participation and marketplace tests. */
internal object Ui {
    /**
     * Matches a dashboard tile by its exact section title and calls its listener with a new View.
     * Nothing waits afterwards, so callers wait for the next screen themselves.
     */
    fun tap(activity: MainActivity, tile: String) {
        val widget = activity.widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == tile }
        widget.onClickListener!!.onClick(View(activity))
    }

    /**
     * Waits until the current screen is a T that has widgets, then returns it. A failing wait
     * reports the screen and its texts.
     */
    inline fun <reified T : Fragment> screenOf(activity: MainActivity): T {
        waitFor({ "screen ${activity.screen()} ${texts(activity.screen()?.view)}" }) { activity.screen() is T && activity.widgets().isNotEmpty() }
        return activity.screen() as T
    }

    /**
     * Returns the first RecyclerView found in the current screen's view tree; it throws if there
     * is none.
     */
    fun recycler(activity: MainActivity): RecyclerView = find(activity.screen()!!.requireView())!!

    /**
     * Casts the result of findOf to T; a null result stays null.
     */
    inline fun <reified T : View> find(view: View): T? = T::class.java.cast(findOf(T::class.java, view))

    /**
     * Searches depth first: the view itself, then its children in index order. The first match
     * wins.
     */
    fun findOf(type: Class<out View>, view: View): View? = when {
        type.isInstance(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findOf(type, view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** The row view of the first widget [pick] matches, scrolled into sight. */
    fun row(activity: MainActivity, pick: (MyDynamicWidget<*>) -> Boolean): View {
        // The widget's index in widgets() is used as its adapter position in the screen's list.
        val index = activity.widgets().indexOfFirst(pick)
        check(index >= 0) { "no such row in ${texts(activity.screen()?.view)}" }
        val list = recycler(activity)
        // A row off screen has no view holder, so the list is scrolled first and then waited on
        // until the holder is bound.
        list.scrollToPosition(index)
        waitFor { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Taps the shown view (a row or a choice) whose text is [text]. */
    fun clickText(activity: MainActivity, text: String) {
        // Waits until the text is on screen; the message lists the texts that are.
        waitFor({ "no '$text' in ${texts(activity.screen()?.view)}" }) { texts(activity.screen()?.view).contains(text) }
        fun under(v: View): View? = when {
            v is android.widget.TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { under(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var v: View? = under(activity.screen()!!.requireView())
        // Climbs from the matching text view to the nearest view that has a click listener or is a
        // CompoundButton, so tapping a label clicks its row or choice. v!! throws when no such
        // ancestor exists.
        while (v != null && !v.hasOnClickListeners() && v !is android.widget.CompoundButton) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * row throws if no EditTextWidget has this hint; the result is null only when that row holds
     * no EditText.
     */
    fun field(activity: MainActivity, hint: String): EditText? = find(row(activity) { (it as? EditTextWidget)?.hint == hint })

    fun type(activity: MainActivity, hint: String, text: String) = field(activity, hint)!!.setText(text)

    /**
     * Falls back to the row itself when the row has no Button inside it.
     */
    fun button(activity: MainActivity): View = row(activity) { it is RoundedButtonWidget }.let { find<android.widget.Button>(it) ?: it }

    fun menu(activity: MainActivity, title: String) {
        // Waits until the options menu has an item with this title, because fragments add their
        // items after the screen appears.
        waitFor { shadowOf(activity).optionsMenu?.let { m -> (0 until m.size()).any { m.getItem(it).title == title } } == true }
        val m = shadowOf(activity).optionsMenu
        // the toolbar hands a tap to the activity's menu dispatch, which passes it on to the fragments
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, (0 until m.size()).map { m.getItem(it) }.first { it.title == title })
        waitFor { true }
    }

    /** Chooses the entry at [position] in the form's picker. */
    fun choose(activity: MainActivity, position: Int) {
        // The Spinner inside the first TextPickerWidget row is set to the given position.
        find<android.widget.Spinner>(row(activity) { it is TextPickerWidget<*, *> })!!.setSelection(position)
        waitFor { true }
    }

    fun accept(dialog: Dialog) {
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    /** The "where" field opens the map picker; its button takes the marker's place. */
    fun pickPlace(activity: MainActivity, form: Fragment) {
        field(activity, "Kde")!!.performClick()
        // The picker is added as a child fragment of the form, and its fab exists only once its
        // view is built.
        waitFor { form.childFragmentManager.fragments.any { it is LocationPickerFragment && it.fab != null } }
        form.childFragmentManager.fragments.filterIsInstance<LocationPickerFragment>().first().fab!!.performClick()
        // Taking the place removes the picker from the form, which ends the wait.
        waitFor { form.childFragmentManager.fragments.none { it is LocationPickerFragment } }
    }

    /** Chooses "Galerie" in the photo chooser and answers the gallery with a picture. */
    fun pickImage(activity: MainActivity) {
        // Camera and storage permissions are granted first, so the chooser's next step asks for
        // none.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chooser = ShadowDialog.getLatestDialog()
        shadowOf(chooser as android.app.AlertDialog).clickOnItem(0)
        waitFor { true }
        // Answers the activity the chooser started with RESULT_OK and a file URI of the stub
        // picture.
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The path is relative to the directory the tests run in; absoluteFile turns it into a
        // full file URI.
        val photo = File("stubs/standin/data/files/park.png")
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo.absoluteFile)))
        // the picker hands the photo over from its own thread, and the form then gains a row
        waitFor { activity.widgets().filterIsInstance<ImagePickWidget>().any { it.imagePath != null } }
        waitFor { true }
    }
}
