/*
 * Drives the account and payment flows end to end under Robolectric. Each test launches
 * MainActivity through AppStart, taps widgets by calling their click listeners directly and
 * answers dialogs through ShadowDialog. It then checks both the widgets shown and the requests the
 * local server recorded. Sign-in sets the current Firebase user directly, and the After hook signs
 * out so tests do not share a user. The helpers search the adapter's model rather than laid-out
 * views, so rows that are off screen are found too.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.waitFor
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.MplaDetailFragment
import cz.jalmevel.cityguide.fragment.MplaPriceListFragment
import cz.jalmevel.cityguide.fragment.ProfileFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.PromoDialog
import cz.jalmevel.cityguide.fragment.QrCodeFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.MPLAImageTextWidget
import cz.jalmevel.cityguide.widget.MplaPriceWidget
import cz.jalmevel.cityguide.widget.MplaRzButtonWidget
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Profile and sign-in, MPLA card and parking payment, QR/SMS payment, SMS registration, promo codes. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Read through AppStart on each use, so every test sees the one backend shared by the JVM.
     */
    private val backend get() = AppStart.backend

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Puts a user in place as the current Firebase user without going through any sign-in screen.
     */
    private fun signIn(verified: Boolean = true) =
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u1", "jana@city.example", "Jana", null, verified))

    /**
     * Calls the widget's click listener with the screen's root view rather than a row view, so it
     * works for rows that are not laid out. It throws if the widget has no listener.
     */
    private fun MainActivity.tap(w: MyDynamicWidget<*>) = w.onClickListener!!.onClick(screen()!!.view!!)
    private fun MainActivity.tapTile(title: String) = tap(widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == title })
    private fun MainActivity.button(text: String) = widgets().filterIsInstance<RoundedButtonWidget>().first { it.text == text }
    private fun MainActivity.titled(title: String) = widgets().first { (it as? BasicButtonWidget)?.title == title }
    /** A text of the shown list's rows, laid out or not. */
    private fun MainActivity.shows(text: String) = widgets().any { w -> ((w as? TextWidget)?.text ?: (w as? MPLAImageTextWidget)?.text)?.contains(text) == true }
    /**
     * On timeout the message lists the screen, its visible texts and every path the server was
     * asked for, which shows where the flow stopped.
     */
    private fun MainActivity.until(what: String, cond: () -> Boolean) =
        waitFor({ "$what: ${screen()} ${texts(screen()?.view)}; asked ${AppStart.server.requests.map { it.path }}" }, done = cond)

    /**
     * Scrolls to the last row and waits until a holder exists for it, so rows near the end are
     * bound before the test uses them.
     */
    private fun MainActivity.scrollToEnd() {
        val list = recycler(screen()!!.view!!)!!
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1) != null }
    }
    private fun recycler(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recycler(g.getChildAt(it)) } }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogText() = dialog().findViewById<android.widget.TextView>(android.R.id.message)?.text.toString()
    private fun typeIntoDialog(text: String) = edit(dialog().window!!.decorView)!!.setText(text)
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /** Opens the detail of an item as a push notification's tap does. */
    private fun detailOf(guid: Long) = AppStart.launch(Intent().putExtra(DEEPLINK_ITEM_GUID, guid)) { it.screen() is DetailFragment && it.widgets().isNotEmpty() }

    /**
     * Tapping log in must start Firebase UI sign-in for a result. Once the user is set and
     * RESULT_OK is delivered, the profile must show the user's name in an edit field.
     */
    @Test
    fun profileTileSignsInThroughFirebaseUi() {
        val activity = AppStart.launch()
        activity.tapTile("Profil")
        activity.until("profile") { activity.screen() is ProfileFragment && activity.widgets().any { it is RoundedButtonWidget } }
        activity.tap(activity.button(activity.getString(R.string.log_in)))
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AuthUI.SIGN_IN_ACTION, signIn.intent.action)

        signIn()
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        activity.until("signed in") { activity.widgets().filterIsInstance<EditTextWidget>().any { it.textValue == "Jana" } }
    }

    @Test
    fun mplaPairingAsksForTheLinkThatLoadsTheCardIntoTheProfile() {
        signIn()
        // The card is cleared first because CityguidePrefs outlives each test, so the profile
        // starts with no paired card.
        CityguidePrefs.mplaCard = null
        val profile = AppStart.launch()
        profile.navigator.navigateToProfileNotVerified()
        profile.until("pair button") { profile.screen() is ProfileFragmentEmailNotVerified && profile.widgets().any { (it as? RoundedButtonWidget)?.text == "Spárovat MPLA kartu" } }
        profile.tap(profile.button("Spárovat MPLA kartu"))
        // "I already have an account": the default yes text, then the link is e-mailed
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).apply { assertEquals("Ano", text.toString()) }.performClick()
        // Waits both for the server to receive the link request carrying the signed-in user's
        // e-mail and for the dialog to show its follow-up text.
        profile.until("e-mailed link") { AppStart.server.requests.any { it.path.endsWith("/permission_link") && it.query["email"] == "jana@city.example" } && dialogText().startsWith("Na Váš email") }

        // the e-mailed link opens the app
        val link = Uri.parse("https://city.page.link/?link=" + Uri.encode("https://app.city.example/mpla?handleid=h.42.x"))
        // Opening the app with a VIEW intent for the link starts pairing. The handle id h.42.x in
        // the link must reach the card request as handle 42.
        val activity = AppStart.launch(Intent(Intent.ACTION_VIEW, link)) { it.screen() is ProfileFragmentEmailNotVerified }
        activity.until("card") { CityguidePrefs.mplaCard != null && activity.widgets().filterIsInstance<EditTextWidget>().any { it.textValue == "**** **** **** 1111" } }
        assertTrue(AppStart.server.requests.any { it.path.endsWith("/card") && it.query["handle"] == "42" })
        assertEquals("Odebrat MPLA kartu ", activity.widgets().filterIsInstance<RoundedButtonWidget>().map { it.text }.first { it!!.contains("MPLA") })
    }

    @Test
    fun streetParkingIsPaidByCardAndStaysUnpaidUntilTheServerSaysSo() {
        val activity = detailOf(300)
        signIn()
        // A card is stored directly in the preferences so that payment can run without pairing;
        // its number must come back as the pan of the process request.
        CityguidePrefs.mplaCard = MplaCard(0, "CZK", 0, null, null, "4111111111111111", "active", null, null)
        activity.tap(activity.button("MPLA platba"))
        activity.until("price list") { activity.screen() is MplaPriceListFragment && activity.widgets().any { it is MplaRzButtonWidget } }
        activity.tap(activity.widgets().first { it is MplaRzButtonWidget })
        // The plate typed into the dialog must appear as a path segment of the price request.
        typeIntoDialog("1AB2345")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.until("prices") { activity.widgets().filterIsInstance<MplaPriceWidget>().size == 2 }
        assertTrue(AppStart.server.requests.any { it.path.endsWith("/place/zona-a/plate/1AB2345") })

        // Index 1 picks the second of the two prices, and the process request must carry it as
        // index 1.
        activity.tap(activity.widgets().filterIsInstance<MplaPriceWidget>()[1])
        assertTrue(dialogText(), dialogText().contains("50 CZK"))
        // the chosen price runs from now for its three hours
        val times = Regex("v této zóně dnes (\\d\\d:\\d\\d) do (\\d\\d:\\d\\d)\\.").find(dialogText())?.groupValues
        assertTrue(dialogText(), times != null && "null" !in dialogText())
        val minutes = times!!.drop(1).map { java.time.LocalTime.parse(it).toSecondOfDay() / 60 }
        // floorMod keeps the difference right across midnight. For 23:30 to 02:30, 150 - 1410 =
        // -1260, and floorMod(-1260, 1440) = 180.
        assertEquals(180, Math.floorMod(minutes[1] - minutes[0], 1440))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // As the test's name says, no confirmation comes from the server, so the payment detail
        // must show its unpaid state.
        activity.until("payment") { activity.screen() is MplaDetailFragment && activity.shows("Neúspěšná platba") }
        // last picks the most recent process request, because the server and its request log are
        // shared by every test in the JVM.
        val process = AppStart.server.requests.last { it.path.endsWith("/process") }
        assertEquals("jana@city.example", process.query["email"])
        assertEquals("4111111111111111", process.query["pan"])
        assertEquals("1", process.query["index"])
    }

    @Test
    fun qrAndSmsPaymentsOfAFee() {
        // Item 420 offers both ways to pay. The QR screen must show the expected payment text, and
        // back must return to the detail before the SMS way is tried.
        val activity = detailOf(420)
        activity.tap(activity.titled("Zaplatit poplatek"))
        activity.until("qr") { activity.screen() is QrCodeFragment && activity.shows("123456789/0800") }

        activity.onBackPressed()
        activity.until("detail") { activity.screen() is DetailFragment && activity.widgets().isNotEmpty() }
        activity.tap(activity.titled("Poplatek SMS"))
        // The SMS way starts an activity whose extras carry the recipient number and the message
        // body, checked against fixed values.
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals("90206", sms.getStringExtra("address"))
        assertEquals("CITY 50", sms.getStringExtra("sms_body"))
    }

    @Test
    fun smsRegistrationIsVerifiedByTheCodeAndLoggedOut() {
        val activity = AppStart.launch()
        activity.tapTile("SMS zprávy")
        val form = { activity.screen() as SMSRegistrationFragment }
        activity.until("topics") { activity.screen() is SMSRegistrationFragment && activity.widgets().any { it.javaClass.simpleName == "TopicSwitchWidget" } }
        // The phone number is written straight into the field widget's textValue, the value the
        // form reads, without typing.
        form().phoneW.textValue = "777123456"
        activity.scrollToEnd()
        // Each switch is checked on its widget and its change callback is called by hand, as a
        // user's flip would do; the posted topics must then read 1,2.
        activity.widgets().filterIsInstance<SwitchWidget>().forEach { it.setCheckedFun(true); it.onCheckedChange?.invoke(true) }
        assertTrue(form().registrationButtonW.isEnable)
        activity.tap(form().registrationButtonW)
        activity.until("registered") { activity.widgets().filterIsInstance<RoundedButtonWidget>().any { it.text == activity.getString(R.string.verify) } }
        assertEquals("1,2", backend.posted["sms"]!!.last().getString("topics"))

        activity.tap(activity.button(activity.getString(R.string.verify)))
        // A wrong code is made by putting x in front of the real one; the app must show its
        // mismatch message and store no code.
        typeIntoDialog("x" + backend.smsCodes["777123456"])
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.until("bad code") { ShadowDialog.getLatestDialog().isShowing && dialogText() == "Zadaný kód nesouhlasí." }
        assertEquals(null, CityguidePrefs.SMSCode)

        activity.tap(activity.button(activity.getString(R.string.verify)))
        typeIntoDialog(backend.smsCodes["777123456"]!!)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.until("verified") { activity.widgets().filterIsInstance<RoundedButtonWidget>().any { it.text == activity.getString(R.string.refresh_sms) } }

        activity.tap(activity.button(activity.getString(R.string.delete_user_data2)))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logging out must bring back the very same registration button instance, and the server
        // must forget the code for that phone.
        activity.until("logged out") { activity.widgets().any { it === form().registrationButtonW } }
        assertEquals(null, backend.smsCodes["777123456"])
    }

    @Test
    fun promoCodesAreAskedAtStartAndShownOnTheDetail() {
        val activity = detailOf(301)
        // Promo codes must be requested while the detail starts, with an id parameter.
        activity.until("promo asked") { AppStart.server.requests.any { it.path.endsWith("/promo") && it.query["id"] != null } }
        activity.tap(activity.titled("LAZNE10"))
        activity.until("dialog") { (activity.screen() as DetailFragment).childFragmentManager.findFragmentByTag("promo_dialog") is PromoDialog }
        assertEquals("LAZNE10", ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.textPromo).text.toString())
    }
}
