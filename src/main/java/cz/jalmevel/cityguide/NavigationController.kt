/*
 * Moves the app between screens by swapping fragments in a single container through the
 * fragmentManager and containerId inherited from FragmentNavigator. URL-driven navigation goes
 * through SchemeHandler: a URL it cannot parse is treated as an external web link, and a parsed
 * one may first raise the leave-app dialog, be consumed as a special case, or become a section
 * fragment. Most screen methods skip the change when a fragment of the same class is already
 * shown, then replace the content and push a back-stack entry. The dashboard, tab and tutorial
 * paths are different: they reset the stack or commit without adding an entry. Dialogs are shown
 * under fixed tags and are not shown again while one with that tag exists.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.onesignal.OSPermissionSubscriptionState
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DebugIconFragment
import cz.jalmevel.cityguide.fragment.DefectsFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.IMpRefreshDelegate
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.ISettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.fragment.LeaveAppDialogFragment
import cz.jalmevel.cityguide.fragment.ListFragmentSimpleMHD
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.MpRatingDialogFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragmentOld
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.SettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.fragment.SurveyDetailFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * The constructor only forwards its arguments to FragmentNavigator, in reversed order. Every
 * transaction below runs on that inherited fragmentManager.
 */
open class NavigationController(fragmentManager: FragmentManager, containerId: Int)
    : FragmentNavigator(containerId, fragmentManager) {

    /**
     * Replaces the container content with the given fragment and adds a back-stack entry, so Back
     * returns to the previous screen. commit() is asynchronous and throws IllegalStateException if
     * called after the host has saved its state.
     */
    fun navigate(fragment: BaseFragment) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != BaseFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, fragment)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Wraps a bare URL in a fresh SectionBrief so it follows the same path as a section tile. A
     * null URL gives a brief whose url is null.
     */
    fun navigate(url: String?) {
        val brief = SectionBrief().apply { this.url = url }
        navigate(brief)
    }

    /**
     * Steps run in a fixed order: parse, leave-app dialog, special handlers, section fragment.
     * Each earlier step can end the call. Example: a plain web link that SchemeHandler rejects,
     * with withLeaveDialog false, opens in a Chrome Custom Tab tinted with primaryEtColor.
     */
    open fun navigate(swc: SectionBrief?, withLeaveDialog: Boolean = c.useLeaveAppDialog) {
        // A parse failure of any kind is taken to mean the URL is not a section URL, so control
        // moves to the external-link branch.
        val parsedUrl = try {
            SchemeHandler.parseUrl(swc?.url)
        } catch (e: Exception) {
            // jedna se o url, ktera se nepouzije pro otevreni sekce, ale pro otevreni website
            if (swc?.url != null) {
                if (withLeaveDialog) {
                    navigateWithLeaveAppDialog(swc)
                } else {
                    // url is a mutable property read a second time, so the null check above does
                    // not smart-cast it, hence the !!.
                    ChromeTabUtils.launch(swc.url!!, getETColor(appContext, R.color.primaryEtColor))
                }
                
            }
            // Returning here keeps an unparsed URL from reaching the section logic, including when
            // url is null and nothing was opened.
            return
        }

        // The dialog appears only when the caller allows it and SchemeHandler says this URL needs
        // it. The whole brief goes to the dialog, which can continue the navigation.
        if (withLeaveDialog && SchemeHandler.shouldShowLeaveDialog(parsedUrl)) {
            navigateWithLeaveAppDialog(swc)
            return
        }

        // handleSpecials receives this controller so it can navigate by itself. A true result
        // means the URL was fully handled.
        if (SchemeHandler.handleSpecials(parsedUrl, this)) return

        // jedna se o url, kterou se da pouzit pro vytvoreni sekce
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != Fragment::class.java) {
            // a vytvorit noveho fragmentu
            val sectionFragment = SchemeHandler.getSectionFragment(swc, parsedUrl) ?: return
            // If getSectionFragment returned null, the method already returned on the line above
            // and the screen stays unchanged.
            fragmentManager.beginTransaction()
                    .replace(containerId, sectionFragment)
                    .addToBackStack(null)
                    .commit()
        }
    }


    // metoda na otevreni dashboardu
    fun navigateToDashboard(context: Context = appContext) {
        // pomoci metody getFragmentX vytahnout defaultni uvodni fragment

        val detailFrg = getFragmentX(context, R.string.dashboard_default_class)
        // getFragmentX builds the class named by the dashboard_default_class string. Its arguments
        // hide the toolbar back arrow because the dashboard is the root screen.
        var frag: Fragment? = detailFrg?.apply {
            arguments = Bundle().apply {
                putBoolean(TOOLBAR_DONT_SHOW_BACK, true)
            }
        }

        // Falls back to ErrorFragment so the container is never left empty. The commit below runs
        // synchronously, tolerates saved state, adds no back-stack entry, and uses the "Dashboard"
        // tag that isDashboardAdded looks for.
        if(frag == null) {
           frag = ErrorFragment.newInstance()
        }

        // voknout fragment:
        fragmentManager.beginTransaction()
                .replace(containerId, frag, "Dashboard")
                .commitNowAllowingStateLoss()
    }

    /**
     * Opens a section offered in the dashboard toolbar, the same way as a dashboard tile.
     */
    fun openSection(section: SectionBrief) {
        // Goes through navigate(SectionBrief) with its default leave-dialog flag, so toolbar
        // sections behave exactly like tiles.
        navigate(section)
    }

    /**
     * Opens the URL of a control offered in the dashboard toolbar.
     */
    fun openControl(control: Control) {
        // Passes through navigate(String), so the control's URL is wrapped in a new SectionBrief
        // first.
        navigate(control.url)
    }

    /**
     * Used for top-level tabs. Fragment equality is identity, so the same instance is never
     * re-added, while a new instance of the same class is.
     */
    fun navigateToTabFragment(fragment: Fragment) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current != fragment) {
            // Clearing the stack first and committing without addToBackStack makes the tab the new
            // root. Back will not return to the previous tab.
            clearStack(fragmentManager)

            fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commit()
        }
    }

    fun navigateToTutorial() {
        val current = fragmentManager.findFragmentById(containerId)
        // takeIf yields null while a TutorialTabFragment is already shown, which skips the whole
        // block.
        fragmentManager.takeIf { current?.javaClass != TutorialTabFragment::class.java }?.let {
            // Class.newInstance requires a public no-argument constructor on TutorialTabFragment.
            // After clearStack, the tutorial becomes the only screen.
            clearStack(it)?.beginTransaction()
                ?.replace(containerId, TutorialTabFragment::class.java.newInstance())?.commit()
        }
    }

    /**
     * Opens the defects screen with no defect preselected.
     */
    fun navigateToDefects2() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != DefectsFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, DefectsFragment())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Because the guard checks the class only, a call made while the defects screen is shown does
     * not open the given defect.
     */
    fun navigateToDefect2(defect: Defect) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != DefectsFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, DefectsFragment.newInstance(defect))
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Opens a defect from the defects list: its form, filled with what the defect holds.
     */
    fun navigateToDefectDetail(defect: Defect) {
        // Delegates entirely to navigateToDefect2, so the same class guard applies.
        navigateToDefect2(defect)
    }

    /**
     * Opens settings as a new back-stack entry unless settings is already on screen.
     */
    fun navigateToSettings() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != SettingsFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, SettingsFragment())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Opens the video screen unless a VideoFragment is already on screen.
     */
    fun navigateToVideo() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != VideoFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, VideoFragment())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Shows the not-verified profile screen with default arguments.
     */
    fun navigateToProfileNotVerified() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != ProfileFragmentEmailNotVerified::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, ProfileFragmentEmailNotVerified())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Same screen, built by a factory that asks it to load a new card. The guard is shared, so if
     * that screen is already shown, no card load is requested.
     */
    fun navigateToProfileNotVerifiedLoadMplaCard() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != ProfileFragmentEmailNotVerified::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, ProfileFragmentEmailNotVerified.newInstanceShouldLoadNewMplaCard())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Opens the icon debug screen unless it is already on screen.
     */
    fun navigateToDebugIcon() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != DebugIconFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, DebugIconFragment())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * This overload edits an existing item. The categories map is passed through as given and may
     * be null.
     */
    fun navigateToEditorItemFragment(
        item: EditorItem,
        categories: HashMap<String, String>?
    ) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != EditorItemFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, EditorItemFragment.newInstance(item, categories))
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * This overload starts a new item of the given type inside the section identified by
     * sectionSlug.
     */
    fun navigateToEditorItemFragment(
        itemType: ItemType, // prave editujeme
        sectionSlug: String,
        categories: HashMap<String, String>?
    ) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != EditorItemFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, EditorItemFragment.newInstance(itemType, sectionSlug, categories))
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Shows the departures list for the given item unless that list screen is already on screen.
     */
    fun navigateToDeparts(item: ItemFull) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != ListFragmentSimpleMHD::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, ListFragmentSimpleMHD.newInstance(item))
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Shows bookings for the given item under the same class guard.
     */
    fun navigateToBookings(item: ItemFull) {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != BookingFragment::class.java) {
            fragmentManager.beginTransaction()
                    .replace(containerId, BookingFragment.newInstance(item))
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Takes either ready items or their guids, plus optional colour and path. All of them are
     * forwarded to whichever map implementation is chosen.
     */
    open fun navigateToSectionMapFragment(
        items: ArrayList<ItemFull>? = null,
        itemGuids: ArrayList<Long>? = null,
        sectionTitle: String,
        sectionColor: Int? = null,
        path: String? = null
    ) {
        // A flag selects the older map fragment. The newer one receives title and colour as named
        // arguments, but otherwise gets the same data.
        val frag = if (c.useOldMapComponent) {
            SectionMapFragmentOld.newInstance(
                items,
                itemGuids,
                sectionTitle,
                sectionColor,
                path = path
            )
        } else {
            SectionMapFragment.newInstance(
                items,
                itemGuids,
                sectionTitle = sectionTitle,
                sectionColor = sectionColor,
                path = path
            )
        }

        // There is no same-class guard, so each call pushes a new map entry.
        // commitAllowingStateLoss lets the change go through after state is saved, at the cost
        // that it may be lost if the activity is restored.
        fragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(R.id.container, frag, "SectionMapFragment")
            .commitAllowingStateLoss()
    }

    /**
     * Opens the survey detail for the given guid, tinted with primaryEtColor and tagged
     * "SurveyDetailFragment".
     */
    fun navigateToSurveyDetailPribram(guid: Long) {
        fragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(R.id.container, SurveyDetailFragment.newInstance(guid, getETColor(appContext, R.color.primaryEtColor)), "SurveyDetailFragment")
            .commitAllowingStateLoss()
    }

    /**
     * The pager shows the whole section and starts at the item with itemGuid.
     */
    open fun navigateToSectionViewPager(itemGuid: Long, section: SectionFull) {
        fragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(R.id.container, SectionViewPagerFragment.newInstance(section, itemGuid), "SectionViewPagerFragment")
            .commitAllowingStateLoss()
    }

    open fun navigateToDetail(
        item: ItemFull? = null,
        itemGuid: Long? = null,
        sectionColor: Int? = null,
        sharable: Boolean? = null
    ) {
        // When sectionColor is null, defaultSectionColor is used, so the detail screen always
        // receives a colour.
        fragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(R.id.container, DetailFragment.newInstance(item, itemGuid, sectionColor ?: etColor(this, R.color.defaultSectionColor), sharable), "DetailFragment")
            .commitAllowingStateLoss()
    }

    // vrati fragment v kontejneru, pokud je to BaseFragment
    fun getLastFragment(): BaseFragment? {
        // Returns null both when the container is empty and when it holds a fragment that is not a
        // BaseFragment.
        val f = fragmentManager.findFragmentById(R.id.container)
        if (f != null) return f as? BaseFragment
        return null
    }

    fun navigateWithLeaveAppDialog(section: SectionBrief?) {
        val wm = fragmentManager

        // aby nevyskakoval uzivateli stale dokola dialog, neotevirat ho znovu, pokud uz je zobrazen
        val dialog: Fragment? = wm.findFragmentByTag("leave_dialog");
        // The "leave_dialog" tag lookup keeps repeated taps from stacking several dialogs; a new
        // one is shown only when none is found.
        dialog ?: run {
            LeaveAppDialogFragment.newInstance(section).show(wm.beginTransaction(), "leave_dialog")
        }
    }

    /**
     * show(ft, tag) adds the dialog in that transaction and commits it. An existing
     * "rating_dialog" makes the call a no-op.
     */
    fun navigateToRatingDialogFragment(etguid: String, iRefreshDelegate: IRefreshDelegate) {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("rating_dialog")
        if (prev != null) return

        val newFragment = RatingDialogFragment.newInstance(etguid, iRefreshDelegate)
        newFragment.show(ft, "rating_dialog")
    }

    /**
     * Same pattern as the rating dialog, keyed by a numeric id and the "mp_rating_dialog" tag.
     */
    fun navigateToMpRatingDialogFragment(id: Long, iRefreshDelegate: IMpRefreshDelegate) {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("mp_rating_dialog")
        if (prev != null) return

        val newFragment = MpRatingDialogFragment.newInstance(id, iRefreshDelegate)
        newFragment.show(ft, "mp_rating_dialog")
    }

    fun navigateSettingsLocalizedNotifDialogFragment(delegate: ISettingsLocalizedNotifDialogFragment) {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("notif_dialog")
        if (prev != null) return

        val newFragment = SettingsLocalizedNotifDialogFragment.newInstance()
        // The delegate is set on the instance after creation, not passed through its arguments.
        newFragment.setDelegate(delegate)
        newFragment.show(ft, "notif_dialog")
    }

    /**
     * Builds a device and version summary and shows it in the developer dialog unless a
     * "debug_dialog" is already present.
     */
    fun navigateToDevDialogFragment(iDevModeDelegate: IDevModeDelegate, importerVersion: String, importerUrl: String) {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("debug_dialog")
        if (prev != null) return

        val message = "Verze: " + Platform.getAppVersionName() + " (" + Platform.getAppVersionCode() + ")\n" +
                "Android SDK: " + Build.VERSION.SDK_INT + "\nModel: " + Build.MODEL +
                "\nHardware: " + Build.HARDWARE +
                "\nRoom DB: 75" +
                "\nImporter DB: " + importerVersion

        val s: OSPermissionSubscriptionState = OneSignal.getPermissionSubscriptionState()
        // Only messageToSend carries the OneSignal user id; the text widget below shows message
        // without it.
        val messageToSend = message + "\nOneSignalUserId: " + s.subscriptionStatus.userId

        // Přidání widgetů
        val list = arrayListOf<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>(
                TextWidget().apply {
                    text = message
                    paddingTopPx = 0
                    paddingBottomPx = 0
                    paddingLeftPx = 0
                    paddingLeftPx = 0
                })

        val widgets1 = arrayListOf<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>(
                TextWidget().apply {
                    text = "Importer URL: " + importerUrl
                    paddingTopPx = 0
                    paddingBottomPx = 0
                    paddingLeftPx = 0
                    paddingLeftPx = 0
                })

        // The dialog receives a title, the text with the user id, the delegate and two widget
        // lists: the summary and the importer URL.
        val newFragment = DevDialogFragment.newInstance("Info", messageToSend, iDevModeDelegate, list, widgets1)
        newFragment.show(ft, "debug_dialog")
    }

    /**
     * Opens the logger screen unless a LoggerFragment is already on screen.
     */
    fun navigateToLogger() {
        val current = fragmentManager.findFragmentById(containerId)
        if (current?.javaClass != LoggerFragment::class.java) {
            fragmentManager.beginTransaction()
                .replace(containerId, LoggerFragment())
                .addToBackStack(null)
                .commit()
        }
    }
    /**
     * Relies on the "Dashboard" tag set in navigateToDashboard. Any fragment found under that tag
     * counts.
     */
    fun isDashboardAdded(): Boolean {
        val current = fragmentManager.findFragmentByTag("Dashboard")
        return current != null
    }

    /**
     * Empties the back stack through the inherited clearStack without changing the fragment
     * currently shown.
     */
    fun clearBackstack() {
        fragmentManager?.let { clearStack(it) }
    }

}
