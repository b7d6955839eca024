/*
 * Starts and observes the app under test. launch makes sure the shared server is running, builds
 * MainActivity through its whole start lifecycle, and then pumps the main looper through waitFor
 * until a condition holds. The extension helpers find the shown fragment, the widget models of its
 * list and its visible texts. Tests use these for both their conditions and their failure
 * messages.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import org.robolectric.Robolectric
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.CityBackend
import standin.StandInServer

/**
 * The start: the stand-in server on loopback (reached through the proxy settings in the pom), then the app
 * as Android creates it (App from the manifest, then MainActivity through its lifecycle) under Robolectric.
 */
object AppStart {

    /** One server per test JVM; the data it was started with is its backend. */
    val server: StandInServer by lazy { CityBackend.start() }
    /**
     * Cast once from the server's handler, so the data tests read is the data the server answers
     * from.
     */
    val backend: CityBackend get() = serverBackend

    private val serverBackend by lazy { server.handler as CityBackend }

    /** Starts MainActivity with [intent] and waits until its first screen is up with the imported content. */
    fun launch(intent: Intent? = null, until: (MainActivity) -> Boolean = { it.widgets().isNotEmpty() }): MainActivity {
        // Read only for its side effect: the lazy server starts before the activity sends its
        // first requests.
        server
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor({ "screen ${controller.get().screen()} shows ${texts(controller.get().screen()?.view)}; asked ${server.requests.map { it.path }}" }) {
            until(controller.get())
        }
        return controller.get()
    }

    /** Runs the main looper while background work (network, database) finishes, until [done] or the timeout. */
    fun waitFor(state: () -> String = { "" }, timeoutMs: Long = 30000, done: () -> Boolean) {
        // Measured in wall time rather than looper time, because network and database work run on
        // real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // frames and delayed posts run as the looper's clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
            Thread.sleep(50)
        }
    }

    /** The preferences CityguidePrefs keeps: made once per JVM, they outlive a test's App. */
    fun cityguidePrefs(): SharedPreferences =
        (CityguidePrefs::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>).value as SharedPreferences

    /** The fragment shown in the activity's container. */
    fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** The rows (widgets) of the list the shown screen is built from. */
    fun MainActivity.widgets(): List<MyDynamicWidget<*>> = recycler(screen()?.view)?.let { (it.adapter as? MyDynamicWidgetRecyclerAdapter)?.model?.items }.orEmpty()

    private fun recycler(view: View?): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { recycler(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** The visible texts under [view], in layout order. */
    fun texts(view: View?): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so the texts under a GONE group are
        // left out.
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
