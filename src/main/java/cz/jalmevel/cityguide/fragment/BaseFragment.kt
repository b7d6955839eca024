/*
 * Base class for the app's fragment screens: it tints the progress bar with the section color,
 * builds option menu items through an EtMenu helper, and sets up the MainActivity toolbar and
 * status bar. The Menu is captured in onCreateOptionsMenu, so the create helpers return null
 * before that callback runs. Navigation setup runs in onActivityCreated and again on each
 * onResume. It runs only for top-level fragments, or for children whose BaseFragment parent has
 * fullControlDisabled set to true.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TOOLBAR_DONT_SHOW_BACK
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.EtMenu
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor

abstract class BaseFragment: Fragment() {

    /**
     * Set in onCreateOptionsMenu; while it is null, every create helper returns null.
     */
    var menu: Menu? = null

    /**
     * Tints the progress bar in onViewCreated and colors the plain toolbar, so overrides must be
     * in place before those callbacks run.
     */
    open var sectionColor = etColor(R.color.defaultSectionColor)

    /**
     * When non-null, prepareNavigation paints the status bar with it on Lollipop or newer.
     */
    open var sectionColorDark: Int? = null
    open var sectionTitle: String = appContext.getString(R.string.app_name)
    /**
     * Checked by child fragments: when true, each child runs prepareNavigation itself; when false,
     * children leave the toolbar alone.
     */
    open var fullControlDisabled = true

    /**
     * Resolved once on first access and is null when the parent does not implement ISwapFragment,
     * so it must not be read before the fragment is attached.
     */
    val delegateSwapable by lazy {
        parentFragment as? ISwapFragment
    }

    /**
     * Passed to setHasOptionsMenu and also gates click dispatch in onOptionsItemSelected.
     */
    open val hasOptionsMenu = true

    /**
     * Holds the click callbacks registered by the create helpers so that item selections can be
     * routed by item id.
     */
    val etMenu by lazy {
        EtMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(hasOptionsMenu)
    }

    /**
     * Scoped to this fragment, so each fragment instance gets its own view model.
     */
    val viewModel by viewModels<CityguideViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar is optional; layouts without it skip the tint.
        view.findViewById<ProgressBar>(R.id.progressBar)?.apply {
            indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        }
    }

    fun createMenuItem(
        title: String,
        drawable: Drawable,
        contentDescription: String? = null,
        onClick: () -> Unit
    ): MenuItem? {
        return menu?.let { menu ->
            etMenu.createMenuItem(
                menu = menu,
                title = title,
                icon = drawable,
                contentDescription = contentDescription,
                onClick = onClick
            )
        }
    }

    fun createCapitalTextMenuItem(
        title: String,
        onClick: () -> Unit
    ): MenuItem? {
        return menu?.let { menu ->
            etMenu.createCapitalTextMenuItem(
                menu = menu,
                title = title,
                onClick = onClick
            )
        }
    }

    fun createBadgedMenuItem(title: String, drawableRes: Int, onClick: () -> Unit): MenuItem? {
        if (menu == null) return null
        // The action view replaces the plain icon, so the click is handled by its own listener and
        // the menu item callback below is a no-op.
        val badgeView = layoutInflater.inflate(R.layout.badge_action_item, null)
        badgeView.findViewById<ImageView>(R.id.baseIcon).setImageResource(drawableRes)
        badgeView.findViewById<TextView?>(R.id.badgeTextView)?.text = ""
        badgeView.setOnClickListener { onClick() }
        return etMenu.createMenuItem(
            menu = menu!!,
            title = title,
            icon = drawableRes,
            actionView = badgeView,
            onClick = {}
        )
    }

    fun createBadgedMenuItem(title: String, drawable: Drawable, onClick: () -> Unit): MenuItem? {
        if (menu == null) return null
        val badgeView = layoutInflater.inflate(R.layout.badge_action_item, null)
        badgeView.findViewById<ImageView>(R.id.baseIcon).setImageDrawable(drawable)
        badgeView.findViewById<TextView?>(R.id.badgeTextView)?.text = ""
        badgeView.setOnClickListener { onClick() }
        badgeView.contentDescription = title
        return etMenu.createMenuItem(
            menu = menu!!,
            title = title,
            icon = drawable,
            contentDescription = title,
            actionView = badgeView,
            onClick = { }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Stored first so the create helpers work for the swap item below and for subclasses after
        // super.
        this.menu = menu

        // A swap item is added only under a SwapFragment parent, and only when getSwapIcon returns
        // an icon for this child.
        if (delegateSwapable != null && parentFragment is SwapFragment) {
            val swapItem = (parentFragment as SwapFragment).getSwapIcon(this)
            if (swapItem != null) {
                createMenuItem("", swapItem.drawable) {
                    delegateSwapable?.swap()
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun clearMenu() {
        menu?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // EtMenu looks up the callback registered for this item id.
        if (hasOptionsMenu) etMenu.onItemClicked(item.itemId)
        return super.onContextItemSelected(item)
    }

    open fun prepareNavigation(activity: FragmentActivity) {
        // Missing arguments or a missing key default to showing the back arrow.
        val dontShowBack = arguments?.getBoolean(TOOLBAR_DONT_SHOW_BACK) ?: false
        // A toolbarType of 1 selects the plain colored toolbar; any other value selects the big
        // toolbar, which drops its image when the value is 3.
        if (c.toolbarType == 1) {
            (activity as? MainActivity)?.showToolbar(
                color = sectionColor,
                title = sectionTitle,
                showBack = !dontShowBack
            )
        } else {
            (activity as? MainActivity)?.showBigToolbar (
                title = sectionTitle,
                showBack = !dontShowBack,
                heightPx = c.toolbarSize,
                imageRes = if (c.toolbarType == 3) null else R.drawable.bigtoolbar_image,
                showExpandedTitle = true
            )
        }

        // Window.statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            && sectionColorDark != null
        ) {
            activity.window.statusBarColor = sectionColorDark!!
        }

        (activity as? MainActivity)?.handleBottomNavigation(value = true)
        (activity as? MainActivity)?.hideStatusBar(hide = false)
    }

    open fun onBackPressed(): Boolean {
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? AppCompatActivity)?.apply {
            // Uses the same condition as onResume, so on first display prepareNavigation runs
            // twice.
            if (parentFragment == null) {
                prepareNavigation(this)
            } else if ((parentFragment as? BaseFragment)?.fullControlDisabled == true) {
                prepareNavigation(this)
            }

            val ab = supportActionBar
            if (c.showToolbarLogo) {
                ab?.setLogo(R.drawable.icon_home)
            }

            // With back hidden, the home area still shows when a logo is configured; otherwise the
            // up arrow and home area are both shown.
            if (arguments?.getBoolean(TOOLBAR_DONT_SHOW_BACK) == true) {
                ab?.setDisplayHomeAsUpEnabled(false)
                ab?.setDisplayShowHomeEnabled(c.showToolbarLogo)
            } else {
                ab?.setDisplayHomeAsUpEnabled(true)
                ab?.setDisplayShowHomeEnabled(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.apply {
            if (parentFragment == null) {
                prepareNavigation(this)
            } else if ((parentFragment as? BaseFragment)?.fullControlDisabled == true) {
                prepareNavigation(this)
            }
        }
    }

    /**
     * Null when the host is not a MainActivity.
     */
    val navigator: NavigationController?
        get() = (activity as? MainActivity)?.navigator

    // Java-style access to the properties above, for the callers written that way
    @JvmName("sectionColor")
    fun getSectionColor(): Int = sectionColor

    @JvmName("sectionTitle")
    fun getSectionTitle(): String = sectionTitle

    @JvmName("sectionTitle")
    fun setSectionTitle(value: String) {
        sectionTitle = value
    }

    @JvmName("navigator")
    fun getNavigator(): NavigationController? = navigator
}
