/*
 * Robolectric tests for features tied to dates and times: the events calendar and its groups,
 * street-cleaning reminders scheduled through WorkManager and posted by CleaningWorker, booking a
 * term, and bus departures. Most tests launch the app, tap a dashboard tile or list row by title
 * through the widget's click listener, and poll AppStart.waitFor until the screen and its widgets
 * match. The worker test builds WorkerParameters from the application's WorkManagerImpl and calls
 * doWork directly, with nothing scheduled. forgetWorkManager runs after each test and clears the
 * WorkManager singleton.
 */
package cz.jalmevel.cityguide

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.Data
import org.robolectric.RuntimeEnvironment
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentSimpleMHD
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetMHD
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.worker.CleaningWorker
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import kotlin.concurrent.thread

/** Events calendar, street-cleaning reminders and their worker, booking, bus departures. */
@RunWith(RobolectricTestRunner::class)
class TimeServicesTest {

    /** The next test's app initializes WorkManager again, as a new process would. */
    @After
    fun forgetWorkManager() {
        // sDefaultInstance is a private static field, so it is reached by reflection; the null
        // receiver in set(null, null) addresses the static field.
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // The delegated instance is cleared too, because WorkManagerImpl.getInstance returns a
        // delegate ahead of the default instance.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
    }

    /**
     * The listener is handed the current screen's view; screen()!! throws if no screen is shown.
     */
    private fun MainActivity.tapTile(title: String) =
        widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == title }.onClickListener!!.onClick(screen()!!.view)

    private fun MainActivity.rows() = widgets().filterIsInstance<ListItemWidgetV2>()

    private fun MainActivity.tapRow(title: String) = rows().first { it.titleText == title }.onClickListener!!.onClick(screen()!!.view)

    /**
     * Collects EditTexts depth-first in layout order, so fields[0] and fields[1] in the booking
     * test are the form's first two text inputs; any other view yields nothing.
     */
    private fun editTexts(view: View?): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eventsCalendarGroupsTheEventsByTheirDates() {
        val activity = AppStart.launch()
        activity.tapTile("Kalendář akcí")
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() is NewEventsFragment && activity.rows().isNotEmpty() }
        val widgets = activity.widgets()
        // Index of the "Déle" header; every event row after it is taken as part of that group, so
        // the assertion checks both which events fall under it and their order.
        val later = widgets.indexOfFirst { it is ListItemWidgetHeader && it.text == "Déle" }
        assertTrue(later >= 0)
        assertEquals(listOf("Vánoční trhy", "Koncert v kostele"), widgets.drop(later).filterIsInstance<ListItemWidgetV2>().map { it.titleText })

        // a group opens its events in a sub-list
        val calendar = activity.screen()
        // Tapping the "Důležité" group opens a sub-list; the wait's !== check requires a different
        // screen object than the calendar, not just different rows.
        widgets.filterIsInstance<EventsFilterWidget>().first { it.title == "Důležité" }.onClickListener!!.onClick(activity.screen()!!.view)
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() !== calendar && activity.rows().map { it.titleText } == listOf("Koncert v kostele") }
    }

    @Test
    fun tappingAStreetPlansItsCleaningReminders() {
        val activity = AppStart.launch()
        activity.tapTile("Blokové čištění")
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() is BlockCleaningFragment && activity.rows().isNotEmpty() }
        activity.tapRow("Ulice Nádražní")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A lambda, so each poll re-queries WorkManager; get() blocks on the returned future, and
        // the work is looked up by the street's GUID tag.
        val planned = { WorkManager.getInstance(activity).getWorkInfosByTag("GUID=1100").get() }
        AppStart.waitFor({ "planned ${planned()}" }) { planned().size == 3 }
        assertTrue(planned().all { "BLOCK_CLEANING" in it.tags })
    }

    @Test
    fun cleaningWorkerPostsTheReminder() {
        val context = RuntimeEnvironment.getApplication()
        val wm = WorkManagerImpl.getInstance(context)
        // The runtime extras are empty and the run attempt count is 0; the background executor,
        // task executor, worker factory and progress and foreground updaters all come from the
        // application's WorkManagerImpl, so the worker runs as WorkManager would build it.
        val params = WorkerParameters(UUID.randomUUID(), Data.Builder().putString(CleaningWorker.TEXT, "Zítra bude blokové čištění: Ulice Nádražní").build(),
            listOf("BLOCK_CLEANING"), WorkerParameters.RuntimeExtras(), 0, wm.configuration.executor, wm.workTaskExecutor,
            wm.configuration.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.processor, wm.workTaskExecutor))
        // The default fallback creates the worker by reflection when the configured factory
        // returns none; the cast to Worker is needed to call the synchronous doWork.
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(context, CleaningWorker::class.java.name, params) as Worker
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        AppStart.waitFor { notifications.allNotifications.isNotEmpty() }
        // single() also checks that exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("Blokové čištění", shadowOf(posted).contentTitle)
        assertEquals("Zítra bude blokové čištění: Ulice Nádražní", shadowOf(posted).contentText)
        // Tapping the notification must lead to MainActivity, read from the intent saved in the
        // shadow PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun bookingAFreeTermReservesItOnTheServer() {
        val activity = AppStart.launch()
        activity.tapTile("Aktuality")
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.rows().any { it.titleText == "Nové hřiště v parku" } }
        activity.tapRow("Nové hřiště v parku")
        // A lambda, so each call looks at the current widgets; it gives null until the "book"
        // button is shown.
        val book = { activity.widgets().filterIsInstance<RoundedButtonWidget>().firstOrNull { it.text == activity.getString(R.string.book) } }
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() is DetailFragment && book() != null }
        book()!!.onClickListener!!.onClick(activity.screen()!!.view)
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() is BookingFragment && activity.widgets().any { it is TextPickerWidget<*, *> } }

        // By layout order the first field is the name and the second is the e-mail.
        val fields = editTexts(activity.screen()!!.view)
        fields[0].setText("Jana Nováková")
        fields[1].setText("jana@city.example")
        val day = java.util.Calendar.getInstance()
        // Opens the date field (the only clickable EditTextWidget row), waits for the resumed date
        // picker, selects the day held in day, and confirms with the picker's OK button.
        val pickDay = {
            editTexts(Ui.row(activity) { it is EditTextWidget && it.clickable }).single().performClick()
            AppStart.waitFor { activity.supportFragmentManager.fragments.any { it is DatePickerDialog && it.isResumed } }
            val picker = activity.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().single { it.isResumed }
            picker.onDayOfMonthSelected(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
            picker.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        }
        pickDay()
        // the day's terms fill the time picker further down the form, which takes its first term once in sight
        val termsShown = { w: cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget<*> -> w is TextPickerWidget<*, *> && w.texts != null }
        AppStart.waitFor { activity.widgets().any(termsShown) }
        Ui.row(activity, termsShown)
        // Assumes the send button is the last RoundedButtonWidget on the form.
        val send = { activity.widgets().filterIsInstance<RoundedButtonWidget>().last() }
        AppStart.waitFor({ "time ${activity.widgets().filterIsInstance<TextPickerWidget<*, *>>().map { it.selectedItem }}" }) { send().isEnable }
        // another day: the time taken for the first is not sent for it before that day's terms are in
        day.add(java.util.Calendar.DAY_OF_MONTH, 1)
        pickDay()
        assertFalse(send().isEnable)
        Ui.row(activity, termsShown)
        AppStart.waitFor({ "time ${activity.widgets().filterIsInstance<TextPickerWidget<*, *>>().map { it.selectedItem }}" }) { send().isEnable }
        send().onClickListener!!.onClick(activity.screen()!!.view)

        AppStart.waitFor({ "posted ${AppStart.backend.posted}" }) { AppStart.backend.posted["bookings"].orEmpty().isNotEmpty() }
        val booked = AppStart.backend.posted["bookings"]!!.last()
        assertEquals("Jana Nováková", booked.getString("name"))
        // "09:00" is expected because the picker takes the first free term and the backend lists
        // terms in the order of its seed.
        assertEquals("09:00", booked.getString("time"))
        // The day is sent in the form dd.M.yyyy, so day 5 of month 3 becomes "05.3." followed by
        // the year; the backend compares reservations in the same form.
        assertEquals(java.text.SimpleDateFormat("dd.M.yyyy").format(day.time), booked.getString("day"))
        assertEquals("101", booked.getString("attributeItem"))
    }

    @Test
    fun busStopShowsTheNextDeparturesFromTheTimetable() {
        val activity = AppStart.launch()
        lateinit var stop: cz.jalmevel.cityguide.model.ItemFull
        // The DAO is queried on a separate thread and joined, which keeps the query off the test
        // thread; join ensures stop is set before it is read.
        thread { stop = App.database.itemDao().getListFull(listOf(300L)).single() }.join()
        activity.navigator.navigateToDeparts(stop)
        val departures = { activity.widgets().filterIsInstance<ListItemWidgetMHD>() }
        AppStart.waitFor({ "screen ${activity.screen()}" }) { activity.screen() is ListFragmentSimpleMHD && departures().isNotEmpty() }
        assertEquals(6, departures().size)
        assertEquals(setOf("1", "3", "5"), departures().map { it.busNumber }.toSet())
    }
}
