/*
 * Turns in-app and external URLs into actions or screens. parseUrl splits a URL string into a
 * ParsedUrl carrying the scheme, the authority and the query parameters, and the other methods
 * branch on those parts. For the "cityguide" scheme, the open, link and phone authorities start
 * another app, look up content or dial a number. Section authorities pick a Fragment instead, and
 * other schemes go to a browser or custom tab. All methods sit on the companion object and work
 * through appContext, so no instance or call order is needed.
 */
package cz.jalmevel.cityguide

import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.content.Intent
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics

import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PinpointFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.startSafe

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class SchemeHandler {
    companion object {
        fun parseUrl(url: String?): ParsedUrl? {
            if (url.isNullOrEmpty()) return null
            val uri: URI = try {
                URI.create(url)
            } catch (e: IllegalArgumentException) {
                Timber.e("Invalid url: $url")
                throw Exception("Url couldnt be parsed")
            }
            val params = UrlQuerySanitizer().apply {
                // Without this flag UrlQuerySanitizer drops every parameter not registered
                // beforehand, so lookups such as getValue("guid") would come back null.
                allowUnregisteredParamaters = true
                parseUrl(url)
            }
            val scheme = uri.scheme
            val authority = uri.authority
            return ParsedUrl(url, scheme, authority, params)
        }

        fun shouldShowLeaveDialog(url: ParsedUrl?): Boolean {
            return c.useLeaveAppDialog && url != null && when(url.scheme) {
                "cityguide" -> url.authority == "open"
                else -> true
            }
        }

        /**
         * Returns true when the URL was consumed here and false when the caller must resolve it,
         * which happens for a null URL and for a cityguide authority other than open, link or
         * phone.
         */
        fun handleSpecials(url: ParsedUrl?, navigator: NavigationController): Boolean {
            url ?: return false
            when (url.scheme) {
                "cityguide" -> when (url.authority) {
                    "open" -> {
                        handleOpen(url.params)
                        return true
                    }
                    "link" -> {
                        handleLink(url.params, navigator)
                        return true
                    }
                    "phone" -> {
                        handlePhone(url.params)
                        return true
                    }
                    else -> return false
                }
            }

            // This is a substring test on the host, so "m.facebook.com" matches too. Those hosts
            // open through a browse intent, and every other non-cityguide URL opens in a custom
            // tab tinted with the primary color.
            if (url.authority?.contains("facebook") == true ||
                url.authority?.contains("youtube") == true ||
                url.authority?.contains("instagram") == true) {
                startSafe(appContext, IntentUtils.browseURL(url.orig, true))
            } else {
                ChromeTabUtils.launch(url.orig, appContext.getETColor(R.color.primaryEtColor))
            }
            return true
        }

        /**
         * Either argument may be null. When parsedUrl is absent, the section's own url is parsed.
         * A section without a url, or with one that fails to parse, gets the general list
         * fragment, and a missing section gives null.
         */
        fun getSectionFragment(swcOrig: SectionBrief? = null, parsedUrl: ParsedUrl? = null): Fragment? {
            // Analytics
            swcOrig?.title?.let {
                FirebaseAnalytics.getInstance(appContext).logEvent("module_shown", bundleOf("module_title" to it))
            }

            val swc = swcOrig?.clone_2()
            val pUrl = parsedUrl ?: try {
                // parseUrl returns null for a null or empty url. The elvis return then leaves the
                // whole method early rather than only the try block.
                parseUrl(swc?.url) ?: return if (swc != null) getGeneralListFragment(swc) else null
            } catch (e: Exception) {
                return if (swc != null) getGeneralListFragment(swc) else null
            }
            return when (pUrl.scheme) {
                "cityguide" -> when (pUrl.authority) {
                    "mapbox" -> swc?.let { AdvancedMapFragment.newInstance(it, false) }
                    "oldsurvey" -> swc?.let { getGeneralListFragment(it) }
                    "demo_deeplink" -> DeeplinkDemoFragment()
                    "survey" -> swc?.let { BlockCleaningFragment.newInstance(it) }
                    "addEvent" -> EventFragment()
                    "section" -> swc?.let { getGeneralListFragment(it) }
                    "feelingMap" -> swc?.let { FeelingMapFragment.newInstance(it) }
                    "home" -> getFragmentX(appContext, R.string.dashboard_default_class)
                    "blockCleaning" -> swc?.let { BlockCleaningFragment.newInstance(it) }
                    "map" -> {
                        // Without a section, the title falls back to "Mapa" and the guid is null.
                        SectionMapFragment.newInstance(sectionTitle = swc?.title
                                ?: "Mapa", sectionGuid = swc?.guid, sectionColor = appContext.getETColor(R.color.defaultSectionColor))
                    }
                    "containers" -> swc?.let { SectionMapFragment.newInstance(sectionGuid = it.guid, sectionTitle = it.title ?: "", sectionColor = null) }
                    "mhdPositions" -> SectionMapFragment.newInstance(sectionGuid = swc?.guid, sectionTitle = swc?.title
                            ?: "", sectionColor = null, mhdUrl = c.mhdUrl, showRefreshButton = true)
                    "defects" -> DefectsListFragment()
                    "parking" -> {
                        SectionMapFragment.newInstance(sectionGuid = swc?.guid, sectionTitle = swc?.title
                                ?: "", sectionColor = null, parkingUrl = c.parkingUrl, showRefreshButton = true)
                    }
                    "video" -> {
                        // getValue gives null when the URL has no "url" parameter, and that null
                        // is passed on as it is.
                        VideoFragment.newInstance(pUrl.params.getValue("url"))
                    }
                    "search" -> {
                        SearchListFragment()
                    }
                    "smsRegister" -> SMSRegistrationFragment()
                    "about" -> {
                        AboutFragment()
                    }
                    "noticeboard" -> PinpointFragment()
                    "onlineEditorContent" -> ListEditorFragmentFinal.newInstance(swc)
                    "onlineEditorContentMap" -> {
                        SectionMapFragment.newInstance(
                            sectionGuid = swc?.guid,
                            sectionTitle = swc?.title ?: "",
                            sectionColor = null,
                            closureUrl = pUrl.params.getValue("url") ?: c.closureUrl,
                            showRefreshButton = true,
                            zoomToMyLocation = pUrl.params.getValue("zoom")?.contains("currentLoc") ?: false)
                    }
                    "settings" -> SettingsFragment.newInstance(swc?.guid)
                    "mpItemListContent" -> {
                        // The slug comes from the section's own url through android.net.Uri, not
                        // from pUrl. When a separate parsedUrl is passed, its parameters are
                        // ignored here.
                        val mpItemListSlug = swc?.url?.let { Uri.parse(it).getQueryParameter("slug") }
                        MPListFragment.newInstance(mpItemListSlug, swc?.title)
                    }
                    "mpItemMapContent" -> {
                        val mpItemMapSlug = swc?.url?.let { Uri.parse(it).getQueryParameter("slug") }
                        MPItemsMapFragment.newInstance(mpItemMapSlug, swc?.title, swc?.url?.let { Uri.parse(it).getQueryParameter("url") })
                    }
                    "newevents" -> {
                        swc?.let { NewEventsFragment.newInstance(it) }
                    }
                    "pureBlock" -> {
                        swc?.let { PureBlockFragment.newInstance(it) }
                    }
                    "debugTextBlocks" -> {
                        DebugHtmlFragment()
                    }
                    "profile" -> {
                        getFragmentX(appContext, R.string.profile_default_class)
                    }
                    else -> {
                        // For an unknown cityguide authority, a section still gets the general
                        // list. Without one, a toast appears only in dev or debug builds and the
                        // result is null.
                        if (swc != null) {
                            getGeneralListFragment(swc)
                        } else {
                            if (DevPrefs.isDevOrDebug()) {
                                Toast.makeText(appContext, "Sekce ($swc, $pUrl) nebyla nalezena", Toast.LENGTH_SHORT).show()
                            }
                            null
                        }
                    }
                }
                else -> swc?.let { getGeneralListFragment(it) }
            }
        }

        fun getGeneralListFragment(swc: SectionBrief): Fragment {
            val args = Bundle()
            // The section goes into the bundle under "BUNDLE_KEY_SECTION", so the fragment class
            // named by list_default_class must read that key.
            args.putSerializable("BUNDLE_KEY_SECTION", swc)
            // When getFragmentX yields null, an ErrorFragment is returned, so this method never
            // returns null.
            return getFragmentX(appContext, R.string.list_default_class, args) ?: ErrorFragment.newInstance()
        }

        fun handlePhone(params: UrlQuerySanitizer) {
            try {
                // A missing "number" parameter throws into the catch below. That failure and any
                // exception from building or starting the call intent both end in the same toast.
                IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(params.getValue("number") ?: throw Exception("Number parameter not found")))
            } catch (e: Exception) {
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_call_number), Toast.LENGTH_SHORT).show()
            }
        }

        fun handleOpen(params: UrlQuerySanitizer) {
            try {
                // The target app's launch intent is used when the package manager has one.
                // Otherwise a store intent for that package is started, and a missing
                // "androidPackage" parameter ends in the failure toast.
                val pkg = params.getValue("androidPackage") ?: throw Exception("AndroidPackage parameter not found")
                (appContext.packageManager.getLaunchIntentForPackage(pkg)
                        ?.apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                        ?: openAppStore(pkg)).let { startSafe(appContext, it) }
            } catch (e: Exception) {
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_third_party_app), Toast.LENGTH_SHORT).show()
            }
        }

        private fun openAppStore(applicationId: String): Intent {
            return Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$applicationId")
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                // non-activity context such as appContext.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        /**
         * Lookups run off the main thread. An item matching the guid or url opens as a detail, a
         * matching section is navigated to next, and when neither exists a toast is shown.
         */
        fun handleLink(params: UrlQuerySanitizer, navigator: NavigationController) {
            // A missing or non-numeric guid becomes -1L and a missing url becomes "-1", so the
            // lookups get non-null arguments.
            val guid = params.getValue("guid")?.toLongOrNull() ?: -1L
            val urlToLinkTo = params.getValue("url") ?: "-1"
            GlobalScope.launch(Dispatchers.IO) {
                val item = DB.itemDao().loadByGuidOrUrl(guid, urlToLinkTo)
                if (item != null) {
                    navigator.navigateToDetail(item)
                } else {
                    val sec = DB.sectionDao().loadBriefByGuidOrUrl(guid, urlToLinkTo)
                    if (sec != null) {
                        navigator.navigate(sec)
                    } else {
                        val text = if (DevPrefs.isDevOrDebug()) "${appContext.getString(R.string.non_existent_item_or_section)} ($guid, $urlToLinkTo)" else appContext.getString(R.string.failed_to_open_content)
                        // The toast is posted back to the main dispatcher because this coroutine
                        // runs on the IO dispatcher.
                        GlobalScope.launch(Dispatchers.Main) {
                            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
