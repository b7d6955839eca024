/*
 * Binds to the Chrome custom tabs service and opens URLs in a custom tab with a toolbar colour and
 * slide animations. prepare binds through the shared connection, whose callback stores the client
 * in mCustomTabsClient; launch builds and starts the intent without reading that client.
 */
package cz.jalmevel.et_kutils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.fragment.app.FragmentActivity

object ChromeTabUtils {

    // Chrome Custom tabs /////////////////
    var mCustomTabsClient: CustomTabsClient? = null

    var connection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            mCustomTabsClient = client
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Creates client for chrome tabs
     * Proper way how to call this method:
     *     override fun onStart() {
     *         super.onStart()
     *         ChromeTabUtils.prepare(this@MainActivity)
     *     }
     */
    fun prepare(activity: FragmentActivity) {
        // The client arrives later through onCustomTabsServiceConnected, so on a first bind
        // mCustomTabsClient may still be null here and warmup is skipped.
        val ok = CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", connection)
        if (ok) {
            mCustomTabsClient?.warmup(0)
        }
    }

    /**
     * Opens a URL in CHROME tab.<p>
     * Make sure to call `ChromeTabUtils.prepare(this@YourActivityName)` at `onStart()`<p>
     */
    fun launch(
        url: String,
        @ColorInt toolbarColor: Int,
        context: Context = getAppContext(),
        builderInterceptor: ((builder: CustomTabsIntent.Builder) -> CustomTabsIntent.Builder)? = null
    ) {

        val urlNew = if (!url.startsWith("http")) "http://$url" else url

        val builder = CustomTabsIntent.Builder()
            .setToolbarColor(toolbarColor)
            .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
            .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right)

        val customTabsIntent = builderInterceptor?.invoke(builder)?.build() ?: builder.build()
        // Needed because the default context is the application context, which cannot start an
        // activity outside a task.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, Uri.parse(urlNew))
    }
}
