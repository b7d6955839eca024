package cz.jalmevel.cityguide

import android.app.DatePickerDialog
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Civic participation (jobs 28, 32-35): what a user sends from the forms reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ParticipationTest {

    @Test
    fun proposedEventReachesTheServer() {
        val activity = AppStart.launch()
        tap(activity, "Navrhnout akci")
        val form = screenOf<EventFragment>(activity)
        type(activity, "Název akce", "Jarmark řemesel")
        type(activity, "Popis akce", "Ukázky starých řemesel.")
        type(activity, "E-mail odesílatele", "poradatel@city.example")
        // the date range: the "from" picker with its date, then its time (the end stays an hour later)
        activity.findViewById<View>(R.id.fromButton).performClick()
        accept(ShadowDialog.getLatestDialog() as DatePickerDialog)
        accept(ShadowDialog.getLatestDialog())
        // the place: the "where" field opens the map picker, its button takes the marker's place
        field(activity, "Kde")!!.performClick()
        waitFor { form.childFragmentManager.fragments.any { it is LocationPickerFragment && it.fab != null } }
        form.childFragmentManager.fragments.filterIsInstance<LocationPickerFragment>().first().fab!!.performClick()
        waitFor { activity.widgets().filterIsInstance<RoundedButtonWidget>().single().isEnable }
        button(activity).performClick()
        waitFor { AppStart.backend.posted["events"].orEmpty().isNotEmpty() }
        val sent = AppStart.backend.posted["events"]!!.last()
        assertEquals("Jarmark řemesel", sent.getString("name"))
        assertEquals("poradatel@city.example", sent.getString("email"))
    }

    private fun tap(activity: MainActivity, tile: String) {
        val widget = activity.widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == tile }
        widget.onClickListener!!.onClick(View(activity))
    }

    private inline fun <reified T : Fragment> screenOf(activity: MainActivity): T {
        waitFor({ "screen ${activity.screen()}" }) { activity.screen() is T && activity.widgets().isNotEmpty() }
        return activity.screen() as T
    }

    private fun recycler(activity: MainActivity): RecyclerView = find(activity.screen()!!.requireView())!!

    private inline fun <reified T : View> find(view: View): T? = when {
        view is T -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find<T>(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** The row view of the first widget [pick] matches, scrolled into sight. */
    private fun row(activity: MainActivity, pick: (MyDynamicWidget<*>) -> Boolean): View {
        val index = activity.widgets().indexOfFirst(pick)
        val list = recycler(activity)
        list.scrollToPosition(index)
        waitFor { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun field(activity: MainActivity, hint: String): EditText? =
        find(row(activity) { (it as? EditTextWidget)?.hint == hint })

    private fun type(activity: MainActivity, hint: String, text: String) = field(activity, hint)!!.setText(text)

    private fun button(activity: MainActivity): View = row(activity) { it is RoundedButtonWidget }.let { find<android.widget.Button>(it) ?: it }

    private fun accept(dialog: Dialog) {
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }
}
