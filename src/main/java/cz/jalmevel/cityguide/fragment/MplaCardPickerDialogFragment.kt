/*
 * Shows a dialog that cannot be cancelled by tapping outside it. The dialog holds a web view that
 * opens a permission link fetched for the signed-in user's email, and it captures a handle id when
 * the page redirects to a matching URL. onCreateDialog inflates the layout, installs the web view
 * client, starts the fetch, clears cookies and wraps the view in an AlertDialog. loadData watches
 * the repository result: it shows a loading overlay, loads the returned link on success, or
 * dismisses the dialog and shows an error dialog. The client catches navigation to URLs that
 * contain both markers, saves the handle id to preferences, tells a parent fragment that
 * implements the delegate, and dismisses the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.view.LiveWebView
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

class MplaCardPickerDialogFragment : DialogFragment() {

    companion object {
        /**
         * The tag lookup means a second call while a picker is already shown returns without
         * adding another dialog.
         */
        fun showDialog(childFragmentManager: FragmentManager) {
            val ft = childFragmentManager.beginTransaction()
            val prev = childFragmentManager.findFragmentByTag("dialog_mpla_card_picker")
            if (prev != null) {
                return
            }
            val newFragment = MplaCardPickerDialogFragment()
            newFragment.show(ft, "dialog_mpla_card_picker")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The layout is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        val rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_mpla_card_picker, null)

        // The client is installed before loadData, so the first link loaded into the web view is
        // already checked by shouldOverrideUrlLoading.
        setWebview(rootView)

        loadData(rootView)

        // Cookies are cleared each time the dialog is created, so the web session does not reuse
        // earlier cookies; flush writes the cleared store to disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        // Because the dialog is not cancelable, it closes only through the cancel button or the
        // dismiss calls in loadData and the web view client.
        return AlertDialog.Builder(requireActivity())
            .setView(rootView)
            .setCancelable(false)
            .setNegativeButton(appContext.getString(cz.jalmevel.et_kutils.R.string.cancel)) { dialog, id ->
                dialog?.dismiss()
            }
            .create()
    }

    fun loadData(view: View) {

        // The web view height is set to 90% of the screen height in pixels, not dp: a screen 2000
        // px tall gives a height of 1800.
        val params : ViewGroup.LayoutParams = view.findViewById<LiveWebView>(R.id.webView)?.layoutParams as ViewGroup.LayoutParams

        val displayMetrics = appContext.resources.displayMetrics
        var dpHeight = (displayMetrics.heightPixels * 0.9).toInt()
        params.height = dpHeight
        view.findViewById<LiveWebView>(R.id.webView)?.let {
            it.layoutParams = params
        }

        // An empty string is sent when there is no email. The callback runs for each status, and
        // the overlay stays visible only while the status is LOADING.
        MPLARepository.getPermissionLink(FirebaseAuthUtils.getEmail() ?: "", false).observeOnceWhenFinished(this, { res ->

            view.findViewById<FrameLayout>(R.id.loadingFrameLayout)?.visible(res.status === Status.LOADING)

            when {
                res.status === Status.LOADING -> {
                }
                res.status === Status.SUCCESS -> {
                    val result = res.data

                    // If the data or its link is null, the overlay is hidden and the web view
                    // stays blank while the dialog remains open.
                    result?.link?.let { link ->

                        view.findViewById<LiveWebView>(R.id.webView)?.loadUrl(link)
                    }
                }
                // The picker is dismissed before the connection message appears, so only one
                // dialog stays on screen.
                res.status === Status.ERROR_CONNECTION -> {

                    dialog?.dismiss()

                    context?.let{ ctx ->
                        ctx.showOkDialog(appContext.getString(R.string.internet_connection_error),
                            appContext.getString(R.string.check_internet_connection))
                    }
                }
                else -> {
                    dialog?.dismiss()

                    // The error message is parsed as JSON. If the parsed object has an error text,
                    // that text is shown and the return skips the generic message below.
                    val err = TypeConvertors().mplaErrorFromJson(res.message)

                    if(err?.error != null){
                        context?.let { ctx ->

                            ctx.showOkDialog(appContext.getString(R.string.chyba), err.error ?: "")
                            return@observeOnceWhenFinished
                        }
                    }

                    // This fallback runs when parsing gives null or an object with no error field.
                    context?.let { ctx ->
                        ctx.showOkDialog(appContext.getString(R.string.chyba),
                            appContext.getString(R.string.unknown_error))
                    }
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setWebview(view: View) {

        view.findViewById<LiveWebView>(R.id.webView)?.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {

                when {
                    // Both substrings must appear in the full URL string. A null request becomes
                    // the string "null", which matches neither, so it goes to default handling.
                    request?.url.toString().contains("page.link") && request?.url.toString().contains("handleid") -> {

                        request
                            ?.url
                            ?.getQueryParameter("link")
                            ?.let {
                                // The handle id comes from the URL nested in the link parameter,
                                // not from the outer URL. For example,
                                // ...?link=https%3A%2F%2Fx%3Fhandleid%3D42 is decoded by
                                // getQueryParameter, and this step yields "42".
                                val handleId = Uri.parse(it).getQueryParameter("handleid")

                                // The value is saved even when it is null, which overwrites any
                                // earlier handle id.
                                CityguidePrefs.mplaHandleId = handleId

                                handleId?.let { handle ->
                                    (parentFragment as? MplaCardPickerDialogFragmentDelegate)?.cardCreated(handle)
                                }
                                dialog?.dismiss()
                            }
                        // True is returned for every matching URL, so the web view never navigates
                        // there. If the link parameter is missing, the dialog stays open.
                        return true
                    }
                    else -> {
                        // Every other URL is loaded normally inside the web view.
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
            }
        }

        view.findViewById<LiveWebView>(R.id.webView)?.settings?.javaScriptEnabled = true
    }
}
