/*
 * Hosts the app's single activity. It shows a splash with a tinted progress bar, then reads the
 * launching intent to pick one start path: a content import, a notification item, a dynamic link
 * with a handle id, an email sign-in link or a deep link. Each path ends in transformFromSplash,
 * which hides the splash, and screen changes go through the NavigationController bound to the
 * container view. Two flags carry an unfinished deep link across onPause and onResume, and
 * dbImpoted lets an import that finished in the background open the dashboard on the next resume.
 * Fragments call back in for toolbar variants, system UI flags and location permission requests.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.StateSet
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.firebase.ui.auth.AuthUI
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.onesignal.OneSignal

import cz.jalmevel.beaconscan.BeaconScanUtils
import cz.jalmevel.cityguide.constant.RC_LOCATION
import cz.jalmevel.cityguide.constant.RC_LOCATION_GEONOTIF
import cz.jalmevel.cityguide.constant.RC_SIGN
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DeepLinkHandler
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_importer.data.typeconverterxml.LongConverter
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.visible

import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import pl.gumyns.retrofit_progress.ProgressListener

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

@Suppress("MissingPermission", "DEPRECATION")
open class MainActivity : AppCompatActivity() {

    val fragments = mutableListOf<Fragment>()

    /**
     * Built at construction around the activity's fragment manager and the container view. It is
     * open so a subclass can supply its own controller, and every navigation call below goes
     * through it.
     */
    open val navigator = NavigationController(
        supportFragmentManager, R.id.container
    )

    /**
     * Armed by the first back press on an empty back stack and cleared by a coroutine 5000 ms
     * later, so only a second press inside that window leaves the app.
     */
    var clickedOnce = false
    /**
     * Top safe inset of a display cutout. It is read once in the insets listener on API 28 and
     * above and stays 0 on older systems or when there is no cutout.
     */
    var cutoutInset = 0
    /**
     * Set by the importer's completion lambda passed in initApp. onResume clears it and opens the
     * dashboard.
     */
    var dbImpoted = false
    /**
     * True from the moment an intent is handed to DeepLinkHandler until its callback runs.
     */
    var handleDeeplinkInProgress = false
    /**
     * Snapshot of handleDeeplinkInProgress taken in onPause, so onResume can start an interrupted
     * deep link again.
     */
    var handleDeeplinkStillInProgressOnPause = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setContentView(R.layout.activity_main)
        System.out.println("XXXX onCreate")
        // On first creation, navigation starts from the insets listener. On recreation the
        // fragment manager restores the screens, so only the splash is hidden and no start path
        // runs again.
        if (savedInstanceState == null) {
            setupInsets()
        } else {
            progressLayout?.visible(false)
            coordinator?.setBackgroundColor(Color.WHITE)
        }

        prepareBottomNavigation()

        tintProgressBar()

        textSplash.setTextColor(etColor(this, R.color.splashsceenForeground))

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a debug or dev mode toggled elsewhere shows up when the user
        // returns.
        handleDebugView()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is not called, so the intent property still holds the launch intent and
        // onResume keeps checking that one.
        handleNavigation(intent)
    }

    private fun tintProgressBar() {
        val progressBar = progressBarSplash
        val drawable = progressBar.indeterminateDrawable
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour with the splash
        // foreground colour.
        drawable?.setColorFilter(getETColor(appContext, R.color.splashsceenForeground), PorterDuff.Mode.SRC_IN)
    }

    override fun onResume() {
        super.onResume()
        System.out.println("XXXX onResume")
        // An intent counts as a deep link only with ACTION_VIEW and non-null data.
        val isDeeplink = intent?.action == Intent.ACTION_VIEW && intent?.data != null
        // A deep link interrupted by a pause is resolved again from scratch with the same intent.
        // This callback only starts initApp.
        if (handleDeeplinkStillInProgressOnPause && isDeeplink) {
            DeepLinkHandler.handleDeeplink(this, { initApp(it, null) }, intent)
            handleDeeplinkStillInProgressOnPause = false
        } else if (dbImpoted) {
            dbImpoted = false
            initDashboard()
        } else if (!isDeeplink) {
            handleDeeplinkStillInProgressOnPause = false
        }

    }

    override fun onPause() {
        // Read before super.onPause, while the in-progress flag still reflects the running deep
        // link.
        handleDeeplinkStillInProgressOnPause = handleDeeplinkInProgress
        super.onPause()
    }

    fun handleDebugView() {
        val isDebug = DevPrefs.getDebugMode()
        val isDev = DevPrefs.getDevMode()
        // The icon shows when either mode is on. The branches pick the combined icon for both
        // modes, the debug icon for debug only, and otherwise the dev icon, which stays hidden
        // when neither mode is on.
        debugImageView.visible(isDebug || isDev)

        when {
            isDebug && isDev -> debugImageView.setImageResource(R.drawable.ic_debug_dev)
            isDebug -> debugImageView.setImageResource(R.drawable.ic_debug)
            else -> debugImageView.setImageResource(R.drawable.ic_dev)
        }
    }

    private fun setupInsets() {
        val decorView = window.decorView
        // Lets the content lay out behind the status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Before Lollipop, insets are not dispatched to this listener, so navigation starts at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            handleNavigation()
        } else {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
            // Captured by the lambda so the body runs only on the first insets pass. Later passes
            // return the insets unchanged and never start navigation twice.
            var cutoutSet = false
            ViewCompat.setOnApplyWindowInsetsListener(coordinator) { view, windowInsets ->
                if (cutoutSet)
                    return@setOnApplyWindowInsetsListener windowInsets

                cutoutSet = true

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val displayCutout = window.decorView.rootWindowInsets.displayCutout
                    cutoutInset = displayCutout?.safeInsetTop ?: 0
                }
                handleNavigation()
                // Consumed here, so the coordinator's children do not get the system window insets
                // as well.
                windowInsets.consumeSystemWindowInsets()
            }
        }
    }


    fun handleBottomNavigation(value: Boolean) {
        if (!c.showBottomTabBar) return
        bottom_navigation.visible(value)
    }

    internal fun stateListTab(iconUrl: String?): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), Icon(iconUrl
                ?: "assets://default").apply { state = IconStateType.ACTIVE }.drawable)
            addState(StateSet.WILD_CARD, Icon(iconUrl).drawable)
        }
    }

    private fun prepareBottomNavigation() {
        if (!c.showBottomTabBar) return
        // The ViewModel is scoped to the activity, so fragments asking for it get the same
        // instance. The observer follows this activity's lifecycle.
        ViewModelProviders.of(this).get(CityguideViewModel::class.java).sectionsTabbar.observe(this, SectionsObserver(this))
    }

    override fun onBackPressed() {
        // With an empty back stack, the first press only shows the toast and returns.
        if (supportFragmentManager.backStackEntryCount == 0 && !clickedOnce) {
            clickedOnce = true
            Toast.makeText(this, appContext.getString(R.string.press_again_to_leave), Toast.LENGTH_SHORT).show()
            GlobalScope.launch {
                delay(5_000L)
                clickedOnce = false
            }
            return
        }

        navigator.getLastFragment()?.let {
            // The top fragment can take the back press: when it returns false, the activity does
            // nothing more.
            if (!it.onBackPressed()) {
                return
            }
        }

        super.onBackPressed()
    }

    private fun handleNavigation(forceIntent: Intent? = null) {
        // An explicit intent wins over the activity's intent. With neither, nothing happens.
        val i: Intent = forceIntent ?: intent ?: return
        // dynamic link that carries the handle id inside its nested "link" parameter
        val mplaHandle = i.data?.toString()?.contains("page.link") == true && i.data?.toString()?.contains("handleid") == true
        if (mplaHandle) {
            // The outer link parameter is decoded, parsed again as a Uri, and its handleid is
            // read. If either parameter is missing, nothing is opened.
            i.data?.getQueryParameter("link")?.let { Uri.parse(it).getQueryParameter("handleid") }?.let { handleidSent ->
                initAppFromMplaLink(handleidSent)
            }
        } else if (AuthUI.canHandleIntent(i)) {
            // Without extras the method returns and no screen replaces the splash.
            if (i.extras == null) return

            i.data?.toString()?.let {
                val intent = AuthUI.getInstance().createSignInIntentBuilder()
                    .setEmailLink(it)
                    .setTheme(R.style.firebaseUILightTheme)
                    .setAvailableProviders(FirebaseAuthUtils.availableProviders)
                    .build()
                // Request code RC_SIGN must match the branch in onActivityResult. That branch opens
                // the dashboard and then the not-verified profile, whatever the result code.
                startActivityForResult(intent, RC_SIGN)
            }
        }
        else {
            // Missing extras fall back to guid 0, type -1 and null strings, and these fail the
            // checks in the when below.
            val guid = i.getLongExtra(DEEPLINK_ITEM_GUID, 0L)
            val url = i.getStringExtra(DEEPLINK_ITEM_URL)
            val type = i.getIntExtra(DEEPLINK_ITEM_TYPE, -1)
            val title = i.getStringExtra(DEEPLINK_ITEM_TITLE)
            val message = i.getStringExtra(DEEPLINK_ITEM_BODY)
            val isDeeplink = i.action == Intent.ACTION_VIEW && i.data != null

            // The first match wins: a positive guid, then a non-blank url, then a notification
            // title, then a deep link, and otherwise a plain start. An intent with guid 7 and a
            // url uses only the guid.
            when {
                guid > 0 -> initApp(guid, null, type)
                url?.isNotBlank() == true -> initApp(null, url)
                title != null -> initAppFromNotification(title, message ?: "")
                isDeeplink -> {
                    handleDeeplinkInProgress = true
                    // The callback clears the in-progress flag before starting initApp with the
                    // resolved value.
                    DeepLinkHandler.handleDeeplink(this, { handleDeeplinkInProgress = false; initApp(it, null) }, i)
                }
                else -> initApp(null, null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes are ignored here.
        when (requestCode) {
            RC_SIGN -> {
                transformFromSplash()
                navigator.navigateToDashboard()
                navigator.navigateToProfileNotVerified()
            }
        }
    }

    private fun initAppFromMplaLink(handleId: String) {
        // The handle id is stored before any navigation, so it is already saved when the profile
        // screen opens.
        CityguidePrefs.setMplaHandleId(handleId)
        transformFromSplash()
        navigator.clearBackstack()

        // After the back stack is cleared, the dashboard is added only if it is missing, so the
        // profile screen sits above one dashboard.
        if (!navigator.isDashboardAdded()) {
            initDashboard()
        }
        navigator.navigateToProfileNotVerifiedLoadMplaCard()
    }

    private fun initAppFromNotification(t: String, msg: String) {
        // The detail screen gets a detached item with guid -1 that carries only the notification
        // title and body. No import runs on this path.
        val ip = ItemFull()
        ip.guid = -1L
        ip.title = t
        ip.text = msg

        transformFromSplash()
        navigator.navigateToDashboard()
        navigator.navigateToDetail(ip)

    }

    /**
     * Each call makes a new importer. AppInitCallback receives the target guid, type and url, and
     * the lambda marks the import as finished for onResume.
     */
    protected open fun initApp(guid: Long?, url: String?, itemType: Int? = null) {
        val importer = CityguidePreparatorRepository()
        showSourceUrl(importer)

        importer.import(this, AppInitCallback(this, guid, itemType, url), { dbImpoted = true}, getImporterProgressListener())
    }

    /**
     * Import progress is reported only in dev or debug mode.
     */
    fun getImporterProgressListener(): ProgressListener? = if (DevPrefs.isDevOrDebug()) ImporterProgressListener(this) else null

    /**
     * A null or blank message is ignored. In dev or debug mode, any code other than 404 opens a
     * dialog that shows the last value LongConverter handled and then the message. Every other
     * case is only logged.
     */
    fun handleXmlError(code: Int?, msg: String?) {
        if (msg?.isNotBlank() == true) {
            if (DevPrefs.isDevOrDebug() && code != 404) {
                AlertDialog.Builder(this)
                    .setTitle(appContext.getString(R.string.xml_error))
                    .setPositiveButton(appContext.getString(R.string.ok), XmlErrorDialogListener)
                    .setMessage("${LongConverter.lastConverted}\n$msg")
                    .create()
                    .show()
            } else {
                Timber.i(LongConverter.lastConverted)
                Timber.e(msg)
            }
        }
    }

    private fun showSourceUrl(importer: CityguidePreparatorRepository) {
        if (DevPrefs.isDevOrDebug()) {
            // observeOnce reacts only to the first content url the importer publishes.
            importer.updateContentUrlLiveData.observeOnce(ShowSourceUrlObserver(this, importer))
        }
    }

    /**
     * The unit index is the floor of log base 1024 of size. For 1536: log10(1536)/log10(1024) ≈
     * 1.06, giving index 1 and 1536/1024 = 1.5, so the result is "1.5 KB". For 1023 the result is
     * "1,023 B". Zero or a negative size gives "0" with no unit.
     */
    fun getFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    internal fun initTutorial() {
        transformFromSplash()
        navigator.navigateToTutorial()
        // The tutorial is marked as shown after navigating to it.
        CityguidePrefs.setTutorialShown()
    }

    fun initDashboard() {
        // Either the beacon setting or the configured default location triggers the fine-location
        // request. If permission is already held, the beacon scanner starts at once.
        if (BeaconScanUtils.getBeaconScanEnabled(appContext)) {
            requestLocationPermissionForBeacons()
        }

        if (c.defaultLocation.shouldRequestLocation) {
            requestLocationPermissionForBeacons()
        }

        transformFromSplash()
        navigator.navigateToDashboard()
    }

    /**
     * Every start path calls this. It also runs prepareBottomNavigation, which registers the tab
     * bar observer when the tab bar is enabled.
     */
    fun transformFromSplash() {
        progressLayout?.visible(false)
        prepareBottomNavigation()
        coordinator?.setBackgroundColor(Color.WHITE)
    }

    /**
     * first makes sure the offset listener is added only once. isShow tracks whether the collapsed
     * title is currently set. scrollRange stays -1 until the first offset event measures it.
     */
    var first = true
    var isShow = true
    var scrollRange = -1
    var titleAppBar: String = ""

    /**
     * Fixed 56 dp bar: scroll flags set to 0 keep it from scrolling, and the app bar collapses
     * without animation. A true c.showToolbarDefaultColor overrides the colour argument.
     */
    fun showToolbar(@ColorInt color: Int = getETColor(appContext, R.color.toolbarDefaultBackgroundColor), title: String = "", showBack: Boolean = false, @ColorInt textColor: Int = getETColor(appContext, R.color.toolbarDefaultTextColor), disableCollapse: Boolean = true) {
        setSupportActionBar(toolbar)
        if(c.showToolbarDefaultColor) {
            toolbar?.setBackgroundColor(getETColor(appContext, R.color.toolbarDefaultBackgroundColor))
        } else {
            toolbar?.setBackgroundColor(color)
        }
        toolbar?.title = title
        toolbar?.setTitleTextColor(textColor)

        toolbarImageView.visible(false)

        collapsingToolbarLayout.visible(true)
        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.height = getDp(56)
        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = 0
        collapsingToolbarLayout.setTitleEnabled(false)

        appBar.setExpanded(false, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that after recreation the listener does not measure the range again and the
        // title survives.
        outState.putInt("scrollRange", scrollRange)
        outState.putString("BUNDLE_KEY_TITLE_TOOLBAR", titleAppBar)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Defaults to -1, so a missing value makes the listener measure the range again.
        scrollRange = savedInstanceState.getInt("scrollRange", -1)
        titleAppBar = savedInstanceState.getString("BUNDLE_KEY_TITLE_TOOLBAR","") ?: ""
    }

    fun showBigToolbar(@ColorInt color: Int = getETColor(appContext, R.color.toolbarDefaultBackgroundColor), title: String = "", showBack: Boolean = false, heightPx: Int = getDp(200), imageRes: Int? = null, @ColorInt textColor: Int = getETColor(appContext, R.color.toolbarDefaultTextColor), showExpandedTitle: Boolean = false): CollapsingToolbarLayout {
        val titleLabel = if (title.isBlank()) getString(R.string.app_name) else title
        titleAppBar = titleLabel
        // For toolbar type 3 the title is set once and never swapped. Other types register the
        // offset listener, but only when an expanded title is asked for.
        if( c.toolbarType != 3) {
            if (first && showExpandedTitle) {
                appBar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    if (scrollRange == -1) {
                        // Measured on the first offset event, after layout, when totalScrollRange
                        // is known.
                        scrollRange = appBarLayout?.totalScrollRange ?: 0
                        collapsingToolbarLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                    }
                    // verticalOffset goes from 0 when expanded down to minus totalScrollRange when
                    // fully collapsed. With a range of 400, an offset of -400 sums to 0 and shows
                    // the title. Any other offset sets it to a single space, and isShow keeps this
                    // from being set again on every event.
                    if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.title = if (titleAppBar.isBlank()) getString(R.string.app_name) else titleAppBar
                    collapsingToolbarLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                    isShow = true;
                    } else if (isShow) {
                        collapsingToolbarLayout.title = " "
                        collapsingToolbarLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                        isShow = false;
                    }
                })
                first = false
            }
        } else {
            collapsingToolbarLayout.title = titleAppBar
        }
        // Toolbar type 3 also reaches this line, so its title shows expanded only when
        // showExpandedTitle is true.
        collapsingToolbarLayout.setTitleEnabled(showExpandedTitle)

        setSupportActionBar(toolbar)
        if(c.showToolbarDefaultColor) {
            toolbar?.setBackgroundColor(getETColor(appContext, R.color.toolbarDefaultBackgroundColor))
        } else {
            toolbar?.setBackgroundColor(color)
        }
        toolbar?.title = titleAppBar
        toolbar?.setTitleTextColor(textColor)

        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        // setSupportActionBar just above has set the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(showBack)
        supportActionBar!!.setDisplayShowHomeEnabled(showBack)

        toolbarImageView.visible(imageRes != null)
        if (imageRes != null) {
            toolbarImageView.setImageResource(imageRes)
        }
        if(showExpandedTitle) {
            collapsingToolbarLayout.setExpandedTitleColor(textColor)
        } else {
            // A transparent expanded title hides it in the expanded state, while the collapsed
            // title keeps textColor.
            collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT)
        }

        collapsingToolbarLayout?.visible(true)
        collapsingToolbarLayout.setExpandedTitleGravity(Gravity.LEFT)
        if( c.toolbarType != 3) {
            collapsingToolbarLayout.setExpandedTitleMargin(getDp(18), 0, getDp(16), 0)
        } else {
            collapsingToolbarLayout.setExpandedTitleMargin(getDp(16), getDp(20), getDp(16), 0)
        }

        collapsingToolbarLayout.setCollapsedTitleTextColor(textColor)
        collapsingToolbarLayout.setBackgroundColor(color)
        // The height is in pixels and defaults to 200 dp.
        collapsingToolbarLayout.layoutParams.height = heightPx

        appBar.setExpanded(true, true)
        return collapsingToolbarLayout
    }

    fun visibleProgressBar(visible: Boolean) {
        progressLayout?.visible(visible)
    }

    fun hideToolbar() {
        // Detaching the action bar before hiding the layout means nothing keeps driving the
        // toolbar.
        setSupportActionBar(null)
        collapsingToolbarLayout?.visible(false)
    }

    fun hideStatusBar(hide: Boolean) {
        if (hide) {
            val decorView = window.decorView
            val flagFullScreen = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // Hiding keeps the stable layout and adds full-screen layout. Showing keeps only the
            // stable layout.
            decorView.systemUiVisibility = flagFullScreen
        } else {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up takes the same route as back, including the double-press toast and the fragment's
        // veto.
        onBackPressed()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passed on to EasyPermissions so it can call the @AfterPermissionGranted method for the
        // granted request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this@MainActivity)
    }

    /**
     * With this annotation, EasyPermissions calls the method again once request RC_LOCATION is granted.
     * The scanner then starts through the hasPermissions branch.
     */
    @AfterPermissionGranted(RC_LOCATION)
    fun requestLocationPermissionForBeacons() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        if (EasyPermissions.hasPermissions(this, *perms)) {
            BeaconScanUtils.initScannerBeacons(applicationContext)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale), RC_LOCATION, *perms)
        }
    }


    @AfterPermissionGranted(RC_LOCATION_GEONOTIF)
    fun requestLocationPermissionForGeofencing() {
        // The fully qualified name calls the package-level function, not this member. runBlocking
        // blocks the calling thread until it returns.
        runBlocking {
            cz.jalmevel.cityguide.requestLocationPermissionForGeofencing(this@MainActivity)
        }
    }

    fun navigateToDetail(guid: Long? = null, url: String? = null) {
        transformFromSplash()
        // The splash is hidden even when there is nothing to open.
        if (guid == null && url == null) return
        GlobalScope.launch(Dispatchers.Default) {
            // A url is looked up in the database on a background dispatcher. A result of 0 means
            // no item matched.
            val g = guid ?: App.database.itemDao().loadItemGuid(url!!)
            if (g == 0L) {
                try {
                    // An exception from showing the toast is ignored, so this case never ends the
                    // coroutine with an error.
                    Toast.makeText(appContext, appContext.getString(R.string.unavailable_content_this), Toast.LENGTH_SHORT).apply { show() }.show()
                } catch (ignored: Exception) {
                }
            } else {
                navigator.navigateToDetail(itemGuid = g)
            }
        }
    }

    fun navigateToSection(sec: SectionBrief?) {
        transformFromSplash()
        if (sec == null) {
            // A null section only shows the unavailable-content toast.
            Toast.makeText(appContext, appContext.getString(R.string.unavailable_content_this), Toast.LENGTH_SHORT).apply { show() }.show()
            return
        }

        GlobalScope.launch(Dispatchers.Default) {
            navigator.navigate(swc = sec)
        }
    }

    internal fun navigateToDefect(guid: Long) {
        // The defect screen opens from the handler once OneSignal reports its ids. The handler is
        // given the guid.
        OneSignal.idsAvailable(NavigateToDefectIdsHandler(this, guid))
    }

    fun hideSystemUI() {
        val decorView = window.decorView
        // Hides both the status and navigation bars in immersive mode, and keeps the layout flags
        // so the content does not move.
        val flagFullScreen = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        decorView.systemUiVisibility = flagFullScreen
    }

    fun showSystemUI() {
        val decorView = window.decorView
        // The layout flags from hideSystemUI stay, so only the bars come back and the content
        // keeps its place.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }


    internal fun handlePromo() {
        // With no promo url configured, OneSignal is not asked for ids.
        if (c.promoUrl.isBlank()) return
        OneSignal.idsAvailable(PromoIdsAvailableHandler(this))
    }
}
