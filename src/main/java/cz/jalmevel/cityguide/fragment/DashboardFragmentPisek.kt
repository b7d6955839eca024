/*
 * Builds the Písek dashboard as a two-column grid: a full-width header, a full-width event slider,
 * then one tile per section. The widget provider `w` sets up the adapter and grid, and its
 * `loadData` calls `showData`. `showData` observes the view model and rebuilds the whole list
 * model on each combined emission. Heights come from the display size, so the header and slider
 * fill the space the tiles leave.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.getDateSubtitleString
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.viewModel.ignoreHiddenAndPassed
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorHex
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDispleyHeightPx
import cz.jalmevel.et_kutils.getDispleyWidthPx
import cz.jalmevel.et_kutils.network.experimental.Tupple3
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * Dashboard for Písek: a header, a slider of upcoming events and a grid of section tiles.
 */
class DashboardFragmentPisek : BaseDynamicWidgetFragmentV2() {

    /**
     * Hides the toolbar and status bar so the header can draw to the top edge.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
        (activity as? MainActivity)?.hideStatusBar(true)
        // `Window.statusBarColor` exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.transparent)
        }
    }

    /**
     * `createAdapter` uses `activity!!`, so it needs the fragment to be attached.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        // Calls `super.loadData()` first, then `showData()`, so the data is bound after the base
        // setup runs.
        override fun loadData() {
            super.loadData()
            showData()
        }

        override fun initAdditional() {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            // Vertical scrolling is allowed only on API 21 and later; older devices reach the
            // lower rows by the jump near the end of `showData`.
            layoutManager = object : GridLayoutManager(context, 2) {
                override fun canScrollVertically(): Boolean {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                }
            }.apply {
                // header and slider span the full width, section tiles take one column
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int = if (position < 2) 2 else 1
                }
            }
        }
    }

    /**
     * The view model is scoped to this fragment, and both observers use the fragment as their
     * lifecycle owner.
     */
    override fun showData() {
        val model: CityguideViewModel = ViewModelProviders.of(this).get(CityguideViewModel::class.java)
        // This observer only logs how many items `loadAllToBeDeleted` returns; nothing is shown
        // from it.
        App.database.itemDao().loadAllToBeDeleted().observe(this, Observer<List<ItemFull>> { item ->
            Timber.i(item.size.toString())
        })

        // Combines sections, events and the new-message count; if sections or events are null, the
        // emission is skipped.
        model.sectionsDashboard
            .zip(model.dashboardEvents, model.newMsgCount)
            .observe(this, androidx.lifecycle.Observer<Tupple3<List<SectionBrief>, List<ItemFull>, Int>> {
                val sections = it.first ?: return@Observer
                val dashboardEventsBeforeFilter = it.second ?: return@Observer
                val dashboardEvents =
                    dashboardEventsBeforeFilter.ignoreHiddenAndPassed()
                        ?: return@Observer // remove passed/not enabled (hidden) events
                val dashboardAfterSorting = dashboardEvents.sortedWith(DatesComparator)
                // A missing count becomes 0, which hides the badge.
                val newCount = it.third ?: 0

                // A fresh list model is built on every emission, so the adapter's data is
                // replaced, not appended to.
                val model = MyDynamicWidgetListModel()
                val height = getDispleyHeightPx(activity!!)
                val sectionCount = sections.size / 2 // 2 is span count
                // Integer maths, for example a 1920 px high and 1080 px wide screen with 6
                // sections: sectionCount 3, tiles take 3*1080/2 = 1620, leaving 300, so one third
                // is 100. An odd count such as 5 rounds down to 2 rows.
                val heightForItems = height - (sectionCount * getDispleyWidthPx(activity!!) / 2)
                val topItemTotalHeight = heightForItems / 3f
                val topItemsInset =
                    (activity as? MainActivity)?.cutoutInset ?: 0
                val topItemInset = if (topItemsInset != 0) topItemsInset else DisplayUtils.getStatusBarHeight(appContext)
                // The header gets two thirds of the leftover height plus the cutout inset (0 when
                // there is none), e.g. 200 + inset.
                val topItemHeight = (topItemTotalHeight * 2 + topItemsInset).roundToInt()
                // Tapping the header opens the settings route.
                model.add(W.dasboardTopWidget(R.drawable.ic_header_dashboard, View.OnClickListener {
                    this.navigator?.navigate("cityguide://settings")
                }).also {
                    it.heightPx = topItemHeight
                    it.topInset = topItemInset
                })

                // The slider gets the remaining third, e.g. 100 px.
                val slideWidgetHeight = (topItemTotalHeight * 1).roundToInt()

                val slides = ArrayList(dashboardAfterSorting
                    .mapNotNull {
                        // With no matching section, string concatenation yields "#null".
                        val color = "#" + sections
                            .firstOrNull { section -> section.guid == it.itemSection }
                            ?.color
                        // Events without an attribute of type 1 are left out of the slider.
                        val image = it.attributes.firstOrNull { it.type == 1 } ?: return@mapNotNull null
                        // The date subtitle is blanked when it equals the unknown-date
                        // placeholder; a missing title falls back to the events string.
                        SlideWidget.SliderItem(
                            topText = it.getDateSubtitleString().run { if (this == "Neznámé datum") "" else this },
                            bottomText = it.title ?: appContext.getString(R.string.events),
                            url = image.url,
                            path = image.path?.value,
                            onClick = View.OnClickListener { _ ->
                                this.navigator?.navigateToDetail(
                                    null,
                                    it.guid,
                                    color.EtColorHex(),
                                    null
                                )
                            })
                    })

                // Slides keep the sorted event order.
                model.add(W.slideWidget(slides).also { it.heightPx = slideWidgetHeight })

                // Only the section with that fixed guid shows a badge, and only when the count is
                // non-zero.
                sections.forEach { section ->
                    val demoBadge = if (section.guid == 1100000000006460000L && newCount != 0) newCount else null
                    model.add(
                        W
                            .dashboardWidget(Icon(section.iconUrl))
                            .apply {
                                // A null or empty colour leaves the tile's default background.
                                if (!section.color.isNullOrEmpty()) {
                                    backgroundColorHex = "#${section.color}"
                                }
                                setOnClickListener(View.OnClickListener {
                                    navigator?.navigate(section)
                                })
                                bubbleCount = demoBadge
                            })
                }
                (activity as? MainActivity)?.transformFromSplash()
                // The adapter is replaced with the rebuilt model.
                w.adapter?.updateData(model)
                // Before API 21 the grid cannot scroll, so it jumps to the last item; with no
                // adapter the index is (1 - 1) = 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    w.recyclerView?.scrollToPosition((w.adapter?.itemCount ?: 1) - 1)
                }

            })
    }
}
