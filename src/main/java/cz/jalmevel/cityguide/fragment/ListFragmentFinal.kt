/*
 * Builds a section's scrolling list from a dynamic widget model that backs the recycler adapter.
 * showData resets the model, adds the optional search and header picker widgets, then observes
 * filtered section data from SectionViewModel and rebuilds the item widgets on each emission,
 * diffing them into the adapter. The section's controls drive setup: handleControlsToolbar adds
 * menu buttons, and handleControls wires updating, filters, search, swipe-to-delete, sorting and
 * header selection, mostly by writing LiveData values on the view model that feed the filtered
 * query. handleControls must run before showData adds widgets, because it creates the search and
 * picker widgets. The model is shared by the data observer, the filter-chip observer (which
 * inserts at index 0) and swipe-to-delete with its undo.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.ifFirst
import cz.jalmevel.cityguide.utils.withFirst
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class ListFragmentFinal : SectionWidgetFragment() {

    /**
     * When both FILTER and SORT controls exist, the sort button is stored here last, because SORT
     * is handled after FILTER.
     */
    internal var badgeMenuItem: MenuItem? = null
    /**
     * Scoped to this fragment, so every observer and control handler below works on the same
     * instance.
     */
    val sectionViewModel: SectionViewModel by lazy {
        ViewModelProviders.of(this)[SectionViewModel::class.java]
    }
    /**
     * showData fills this list, the filter observer inserts chips at index 0, and each data
     * emission strips and re-adds item, space and text widgets.
     */
    val model = MyDynamicWidgetListModel()
    internal var chipsWidget: ChipsWidget? = null
    /**
     * Both the filtered query and switchToMap read this source; it is open so subclasses can
     * supply another one.
     */
    open val sectionsLiveData: LiveData<List<SectionFull>> get() = sectionViewModel.getSections()
    private var searchWidget: SearchWidget? = null
    private var headerSelectorWidget: TextPickerWidget<String, String>? = null
    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)
        // withFirst passes the first control of that type; return@withFirst skips the button when
        // the vector drawable cannot be built.
        controls.withFirst(ControlType.MAP_SWITCH) { control ->
            createMenuItem(  //creating new menu button
                title = control.value ?: appContext.getString(R.string.map), drawable = VectorUtils.etDrawable(R.drawable.ic_map_black_24dp, controls.etColor(R.color.toolbarMenuItemTint))
                        ?: return@withFirst
            ) {
                switchToMap()//on menu item click
            }
        }

        controls.withFirst(ControlType.FILTER) { control ->
            badgeMenuItem = createBadgedMenuItem(control.value
                    ?: appContext.getString(R.string.filter),
                    Icon("assets://filter", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {
                // handleFilters stores this callback in the tree, so it is null until the tree has
                // emitted, and a tap before then does nothing.
                sectionViewModel.filterTree.value?.showFilterDialog?.invoke()
            }
        }

        controls.withFirst(ControlType.SORT) { control ->
            if (control.options.size > 1) {
                badgeMenuItem = createBadgedMenuItem(control.value
                        ?: appContext.getString(R.string.sorting),
                        Icon("assets://hodiny", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {
                    showSortDialog(control.options)
                }
            }
        }
    }

    override fun showData() {
        // A filled model means data is already being observed; without this guard, each call would
        // register another observer and add the header widgets again.
        if (model.items.isNotEmpty()) return

        w.showLoading()
        sectionViewModel.sectionGuid.postValue(section.guid)
        handleControls(section.controls)
        model.clear()
        searchWidget?.let {
            model += it
            model += W.separatorWidget().apply {
                marginLeftPx = 0; marginRightPx = 0
            }
        }
        headerSelectorWidget?.let {
            model += it
        }
        // Unknown type ints map to null and are dropped; the set tells the view model which
        // controls shape the query.
        val controlTypes = section.controls.mapNotNull { ControlType.fromInt(it.type) }.toSet()
        val data = sectionViewModel.filteredSecEag(controlTypes, sectionsLiveData)
        // Each emission rebuilds the item part of the model from scratch; null emissions are
        // ignored.
        data?.observe(this, Observer l@{ secs ->
            secs ?: return@l
            w.showLoading()
            val listItems = ArrayList<ListItem>()

            // The displayed section contributes its own items first, each paired with itself as
            // parent.
            val main = secs.firstOrNull { it.guid == section.guid }
            main?.items?.forEach {
                listItems.add(ListItem(it, main))
            }
            // Only sections whose parent is this section become rows; deeper sections appear only
            // grouped under a HEADER child.
            val directSections = secs.filter { it.sectionSection == section.guid }
            // Options are filled once, from the first emission: a blank key for the whole list
            // plus one entry per HEADER child, keyed by its guid as text.
            headerSelectorWidget?.let {widget ->
                if (widget.texts.isNullOrEmpty()) {
                    widget.setTexts(mapOf(*(listOf("" to "Vše") + directSections.filter { it.type == SectionType.HEADER.value }.map { it.guid.toString() to (it.title ?: "?") }).toTypedArray()  ))
                    widget.selectedItem = ""
                    w.adapter?.updateWidget(widget)
                }
            }
            directSections.forEach { sec ->
                val subList: MutableList<ListItem>? = when  {
                    sec.type == SectionType.HEADER.value -> {
                        mutableListOf<ListItem>().apply {
                            secs.filter { it.sectionSection == sec.guid }.forEach {
                                // This checks the type of the displayed section, not of sec; when
                                // it is a HEADER, nested sections are dropped, and dev or debug
                                // builds throw instead.
                                if (section.type != SectionType.HEADER.value) {
                                    add(ListItem(it, sec))
                                } else if (DevPrefs.isDevOrDebug()) {
                                    throw IllegalStateException("SectionType.HEADER cannot nest another SectionType.HEADER")
                                }
                            }
                            addAll(sec.items.map { item -> ListItem(item, sec) })
                        }
                    }
                    else -> null
                }
                listItems.add(ListItem(sec, subList, main))
            }
            model.removeAll { it is ListItemWidgetHeader || it is SpaceWidget || it is ListItemWidgetV2 || it is BusinessCardWidget || it is TextWidget }
            // The 8 dp top spacer is added only when neither chips nor search sit above the list.
            if (searchWidget == null && chipsWidget == null) {
                model += SpaceWidget().apply {
                    heightPx = (8).getDp()
                }
            }
            model.addAll(ListItemResolver.resolve(listItems, navigator, activity))
            // Only real item rows are counted, not spacers or text, so an empty result shows the
            // EMPTY_TEXT control value or the default message.
            if (model.count { it is ListItemWidgetHeader || it is ListItemWidgetV2 || it is BusinessCardWidget } < 1) {
                val emptyTv = section.controls.firstOrNull { it.type == ControlType.EMPTY_TEXT.value }?.value ?: appContext.getString(R.string.no_items_found)
                model += W.baseTextWidget(emptyTv)
            }

            // Scrolling to 0 after the diff keeps the leading widgets in view after each refilter.
            w.adapter?.updateDataUsingDiff(model)
            w.recyclerView?.scrollToPosition(0)
            w.hideLoading()

        })
    }

    private fun hasUpdateNewsStack() = section.controls.any { it.type == ControlType.UPDATE.value }

    /**
     * ifFirst runs its block only when a control of that type is present; withFirst also passes
     * that control in.
     */
    protected open fun handleControls(controls: List<ControlFull>) {

        controls.withFirst(ControlType.UPDATE) {
            prepareUpdate(it)
        }
        controls.ifFirst(ControlType.FILTER) {
            handleFilters()
        }
        controls.ifFirst(ControlType.BUBBLE_COUNT) {
            handleUnreadBubble()
        }
        controls.ifFirst(ControlType.SEARCH) {
            showSearch()
        }
        controls.ifFirst(ControlType.SWIPE_TO_DELETE) {
            setupSwipeToDelete()
        }
        controls.ifFirst(ControlType.FROM_TO_FILTER) {
            showFilterFromTo()
        }
        controls.withFirst(ControlType.SORT) {
            handleSort(it)
        }
        controls.ifFirst(ControlType.HEADER_SELECT) {
            handleHeaderSelect()
        }
    }

    /**
     * This runs each time showData builds the list, stamping the section as read at that moment.
     */
    private fun handleUnreadBubble() = CityguidePrefsCache.setSectionReadNow(section.guid)

    private fun handleHeaderSelect() {
        if (headerSelectorWidget == null)
            headerSelectorWidget = TextPickerWidget<String, String>().apply {
                title = appContext.getString(R.string.shown)
                paddingTopPx = (32).getDp()
                paddingLeftPx = (16).getDp()
                paddingRightPx = (16).getDp()
                paddingBottomPx = (0).getDp()
                setOnSelected {
                    // A blank key clears the limit to null; otherwise the key is parsed, e.g. "42"
                    // gives [42], while a non-numeric key gives an empty list.
                    sectionViewModel.limitedSectionGuids.value = if (it.isBlank()) null else arrayListOf<Long>().apply { it.toLongOrNull()?.let { guid -> add(guid) } }
                }
            }
    }

    private fun showSearch() {
        if (searchWidget == null) {
            // The widget is created only once; typed text goes straight to searchText, and posting
            // "" gives the query a value from the start.
            searchWidget = W.searchWidget({ searchText ->
                sectionViewModel.searchText.value = searchText
            }, sectionColor)
            sectionViewModel.searchText.postValue("")
        }
    }

    private fun showFilterFromTo() {
        sectionViewModel.filterFromTo.postValue(true)
    }

    private fun handleSort(sortControl: ControlFull) {
        // With no options nothing is posted; otherwise the first option is the default sort.
        sectionViewModel.sortType.postValue(sortControl.options.firstOrNull()?.type ?: return)
    }

    private fun handleFilters() {
        // Stored into each emitted tree, so the toolbar filter button opens this same dialog.
        val filterCallback = {
            FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager)
        }

        //Display all filters in a chip group (from FilterTree)
        sectionViewModel.filterTree.observe(viewLifecycleOwner) { tree ->
            tree.showFilterDialog = filterCallback
            // The current widget is passed in, and whatever comes back replaces it.
            chipsWidget = tree.renderToChips(chipsWidget)
            if (tree.activeFiltersGrouped.isEmpty()) {
                // hide chips when no filters
                chipsWidget?.let {
                    model.remove(it)
                }
            } else {
                // make sure chips are shown
                val cW = chipsWidget!!
                // If the chips are already shown, this returns early and skips the diff and scroll
                // below.
                if (model.contains(cW)) return@observe
                // Index 0 places the chips above the search and picker widgets.
                model.add(0, chipsWidget!!)
            }
            w.adapter?.updateDataUsingDiff(model)
            w.recyclerView?.scrollToPosition(0)
        }
    }

    private fun prepareUpdate(updateControl: ControlFull) {
        // Without a url, there is no pull-to-refresh and no initial import.
        updateControl.url?.let { url ->
            w.swipeToRefresh { importNewData(url) }
            importNewData(url)
        }
    }

    internal fun importNewData(url: String) {
        w.swipeLayout?.isRefreshing = true
        // The first callback switches to the main thread to stop the refresh spinner; the second
        // callback is empty.
        CityguidePreparatorRepository().importCustomUrl(url, requireActivity(), { _, _ ->
            GlobalScope.launch(Dispatchers.Main) { w.swipeLayout?.isRefreshing = false }
        }, {
        })
    }


    internal fun switchToMap() {
        // Takes one value and stops observing, then passes every item of every section, flattened
        // into one list.
        sectionsLiveData.observeOnce { list ->
            navigator?.navigateToSectionMapFragment(list.flatMapTo(arrayListOf()) { it.items }, sectionTitle = sectionTitle, sectionColor = sectionColor)
        }
    }

    internal fun showSortDialog(options: List<Option>) {
        val builder = AlertDialog.Builder(requireActivity())
        // Dialog rows follow the order of options, so index i maps straight back to
        // options[i].type.
        builder.setItems(options.map { it.value }.toTypedArray()) { _, i ->
            sectionViewModel.sortType.postValue(options[i].type)
        }
        builder.show()
    }

    private fun setupSwipeToDelete() {
        w.adapter?.let { adapter ->
            val itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback { position, _ ->
                val item = adapter.model[position] as? ListItemWidgetV2
                item?.let {
                    var separatorWidget: SpaceWidget? = null
                    // The item is marked hidden in the database off the main thread, while the row
                    // leaves the adapter at once.
                    GlobalScope.launch { App.database.itemDao().setHidden(it.id) }
                    // A SpaceWidget directly after the row is removed along with it and kept, so
                    // undo can restore it.
                    if (adapter.model.size > position + 1 && adapter.model[position + 1] is SpaceWidget) {
                        separatorWidget = adapter.model[position + 1] as SpaceWidget
                        adapter.model.removeAt(position + 1)
                    }
                    adapter.model.removeAt(position)
                    adapter.notifyItemRemoved(position)

                    // The separator was at position + 1 before the item was removed; after that
                    // removal it sat at position, so this notification points at position.
                    if (separatorWidget != null) adapter.notifyItemRemoved(position)

                    showUndoSnackbar(adapter, it, position, separatorWidget)
                }

            })

            itemTouchHelper.attachToRecyclerView(w.recyclerView)
        }
    }

    internal fun showUndoSnackbar(adapter: MyDynamicWidgetRecyclerAdapter, widget: ListItemWidgetV2, pos: Int, separatorWidget: SpaceWidget?) {
        // This needs a CoordinatorLayout with id coordinator in the activity; without one there is
        // no snackbar and no undo.
        activity?.findViewById<CoordinatorLayout>(R.id.coordinator)?.also { c ->
            val snackar =
                Snackbar.make(c, R.string.snack_bar_text, Snackbar.LENGTH_LONG)
            snackar.setActionTextColor(Color.parseColor("#D0A93A"))
            snackar.setAction(R.string.snack_bar_undo) {
                GlobalScope.launch { App.database.itemDao().setHidden(widget.id, false) }

                // Reinserts the row at its old position and then the separator just after it,
                // mirroring the order of removal.
                adapter.model.add(pos, widget)
                adapter.notifyItemInserted(pos)
                if (separatorWidget != null) {
                    adapter.model.add(pos + 1, separatorWidget)
                    adapter.notifyItemInserted((pos + 1))
                }
            }
            snackar.show()
        }
    }
}
