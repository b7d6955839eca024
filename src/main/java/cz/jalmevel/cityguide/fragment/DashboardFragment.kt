/*
 * Builds a grid dashboard of section tiles and fills the toolbar with menu items for root controls
 * and action-bar sections. The widget provider's loadData calls showData, which observes the
 * dashboard sections once, orders them by the stored dashboard map, counts new items for sections
 * with a bubble control, cuts an optional background bitmap per grid cell and hands the resulting
 * widgets to the adapter. Subclasses hook in through addToInitAdditional and
 * additionalFunToShowData. The edit subclass gets no toolbar items and non-clickable tiles.
 * Navigation setup shows the big toolbar only when the config flag asks for it.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.core.view.setPadding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.BackgroundImageCut
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    var dashboarLayoutUtils = DashboardLayoutUtils()

    override val w = object : BaseWidgetProvider2() {
        // Uses activity!!, so the adapter must be created while the fragment is attached to an
        // activity.
        override fun createAdapter() =
            MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun loadData() {
            super.loadData()
            // Runs after the base load, so every data load rebuilds the tile list.
            showData()
        }

        override fun initAdditional() {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            rootView?.setBackgroundColor(Color.WHITE)
            recyclerView?.setPadding(getDp(8))
            // Uses the same column count that showData uses, so the grid span matches the tile
            // widths and the background cuts.
            layoutManager = GridLayoutManager(this@DashboardFragment.context, dashboarLayoutUtils.numberOfComlumns())
            // Called last, so a subclass can override any of the settings made above.
            addToInitAdditional(this)
        }

    }

    open fun addToInitAdditional(w: BaseWidgetProvider2) {}


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The edit fragment shares this class but must not show navigation items.
        if (this !is DashboardEditFragment) {
            if (DevPrefs.isDevOrDebug()) {
                handleDevMenuItems()
            }

            // observeOnce adds the items only for the first emission. Controls without an icon URL
            // become capitalised text items, and a null value gives an empty title.
            viewModel.controlsRootActionBar.observeOnce(Observer { controls ->
                controls.forEach { control ->
                    if (control.iconUrl.isNullOrBlank())
                        createCapitalTextMenuItem(
                            control.value ?: "",
                            {
                                navigator?.openControl(control)
                                true
                            }
                        )
                    else
                        createMenuItem(
                            control.value ?: "",
                            Icon(
                                control.iconUrl,
                                appContext.getETColor(R.color.toolbarMenuItemTint)
                            ).drawable,
                            onClick = {
                                navigator?.openControl(control)
                                true
                            }
                        )
                }
            })

            // A null section list adds no items.
            viewModel.sectionsActionBar.observeOnce(Observer {
                it?.forEach { section ->
                    createMenuItem(
                        section.title ?: "",
                        Icon(
                            section.iconUrl,
                            appContext.getETColor(R.color.toolbarMenuItemTint)
                        ).drawable,
                        onClick = {
                            navigator?.openSection(section)
                            true
                        }
                    )
                }
            })
        }
    }

    fun handleDevMenuItems() {
    }


    override fun prepareNavigation(activity: FragmentActivity) {
        if (c.bigToolbarOnlyDashboard) {
            (activity as? MainActivity)?.apply {
                // When the toolbar type is 3, no image resource is passed to the big toolbar.
                showBigToolbar(0, sectionTitle, false, c.toolbarSize,
                    if (c.toolbarType == 3) null else R.drawable.bigtoolbar_image,
                    0,
                    true)
            }
            // The status bar colour is set only on Lollipop and newer, and only when a dark
            // section colour exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sectionColorDark != null) {
                activity.window.statusBarColor = sectionColorDark!!
            }
            (activity as? MainActivity)?.apply {
                hideStatusBar(false)
            }
        } else {
            super.prepareNavigation(activity)
        }
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    /**
     * Namereni jen do newCountMap pocty novych obsahu, aby se je nasledne vykazalo v popisu bublin.
     */
    fun loadItemCount(sections: List<SectionBrief>) = runBlocking {
        // runBlocking waits for this job, so newCountMap is filled before loadItemCount returns,
        // even though the database queries run on the Default dispatcher. Each value is the count
        // of items newer than the section's read time. Entries for sections without a bubble
        // control are left as they are.
        launch(Dispatchers.Default) {
            if (viewModel.newCountMap == null) {
                viewModel.newCountMap = hashMapOf()
            }
            sections.forEach { section ->
                if (section.controls.any { control -> control.type == ControlType.BUBBLE_COUNT.value })
                    viewModel.newCountMap?.set(
                        section.guid,
                        App.database.itemDao().getNewItemCount(
                            section.guid,
                            CityguidePrefsCache.sectionReadAt(section.guid)
                        )
                    )
            }
        }
    }


    open fun additionalFunToShowData(sections: List<SectionBrief>) {
        loadItemCount(sections)
    }

    override fun showData() {
        viewModel.sectionsDashboard.observeOnce(Observer { s ->
            val dashboardMap = CityguidePrefs.loadDashboardMap()
            // For example, a stored map {a:0, b:3} gives 4. A new section with sortIndex 2 then
            // sorts at 6, and one with a null index sorts at 1004, so new sections follow all
            // stored ones.
            val maxSortIndex = (dashboardMap.values.maxOrNull() ?: 0) + 1
            val all = s.sortedBy {
                if (dashboardMap.containsKey(it.guid)) {
                    //section with sort index stays on start
                    dashboardMap[it.guid]
                } else {
                    //new added section stays on the end
                    (it.sortIndex ?: 1000) + maxSortIndex
                }
            }


            // Runs before the widgets read newCountMap, so the bubble counts are ready.
            additionalFunToShowData(all)
            val numColumns = dashboarLayoutUtils.numberOfComlumns()
            val tileWidth = dashboarLayoutUtils.tileWidth(numColumns)
            // This is ceiling division. For example, 7 sections in 3 columns give 2 + 1 = 3 rows.
            val numRows = all.size / numColumns + if (all.size % numColumns != 0) 1 else 0
            // Null when no tile background is configured. Every tile then receives a null image
            // piece.
            val arrayBmp = c.tileBackgroundBitmapRes?.let {
                BackgroundImageCut(it, numColumns, numRows)
            }
            val isClickableItem = this !is DashboardEditFragment
            val listModel = MyDynamicWidgetListModel()
            // The index maps to a grid cell. For example, index 4 with 3 columns takes the piece
            // at column 1, row 1.
            all.forEachIndexed { i, section ->
                listModel.add(
                    dashboarLayoutUtils.getWidget(
                        section,
                        navigator,
                        numColumns, tileWidth,
                        viewModel.newCountMap?.get(section.guid),
                        arrayBmp?.get(i % numColumns, i / numColumns), isClickableItem
                    ) as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
                )
            }
            // If the adapter does not exist yet, the list is dropped.
            w.adapter?.updateData(listModel)


        })
    }

}
