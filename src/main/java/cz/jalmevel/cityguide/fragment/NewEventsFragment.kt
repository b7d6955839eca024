/*
 * Shows the events of a city-guide section, either from a full section loaded through
 * SectionViewModel or from a fixed list of item guids passed in the arguments when this fragment
 * is opened as a sub-list. showData picks the mode by whether that guid list is present, observes
 * the matching LiveData and rebuilds one MyDynamicWidgetListModel: a highlight slider, long-term
 * and important shortcuts, saved user filters, then items grouped by start day. Saved filters come
 * from CityguidePrefs through NewEventsViewModel.filters, posted in onActivityCreated and again
 * when one is removed. handleControlsToolbar adds a date-window menu item whose badge follows
 * filterFrom and filterTo.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.util.Calendar
import java.util.Date
import java.util.TreeMap

class NewEventsFragment : SectionWidgetFragment() {
    private val sectionViewModel by viewModels<SectionViewModel>()
    /**
     * Scoped to this fragment like sectionViewModel, so the two share a lifetime; sectionVM is
     * wired once, on first access, so that NewEventsViewModel can read the same section state this
     * fragment posts to.
     */
    private val newEventsViewModel by lazy {
        ViewModelProviders.of(this)
            .get(NewEventsViewModel::class.java)
            .apply {
                sectionVM = sectionViewModel
            }
    }

    /**
     * Held on the fragment rather than the view, so it outlives a recreated view; showData relies
     * on this to skip rebuilding.
     */
    private val model = MyDynamicWidgetListModel()

    companion object {
        // The presence of this argument is what switches showData into guid mode.
        const val BUNDLE_ITEMS_FROM_MEMORY = "BUNDLE_ITEMS_FROM_MEMORY"
        fun newInstance(section: SectionBrief): NewEventsFragment {
            return NewEventsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("BUNDLE_KEY_SECTION", section)
                }
            }
        }
        // from and to are stored only when non-null, so a missing key later reads back as a null
        // bound. Only the item guids are read back by this class, not the item objects.
        fun newInstanceWithSectionFromMemory(sectionFullFromMemory: SectionFull, fromTo: Boolean = false, from: Calendar?, to: Calendar?): NewEventsFragment {
            return NewEventsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("BUNDLE_KEY_SECTION", sectionFullFromMemory)
                    if (from != null)
                        putSerializable("BUNDLE_KEY_FILTER_FROM", from)
                    if (to != null)
                        putSerializable("BUNDLE_KEY_FILTER_TO", to)
                    putBoolean("BUNDLE_KEY_HAS_FROM_TO", fromTo)
                    val listOfGuids = ArrayList<Long>()
                    sectionFullFromMemory.items.forEach { listOfGuids.add(it.guid) }
                    putSerializable(BUNDLE_ITEMS_FROM_MEMORY, listOfGuids)
                }
            }
        }
    }

    /**
     * Posts an empty TreeMap instead of null so the first build sees "no saved filters" rather
     * than an absent value.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        with(newEventsViewModel) {
            filters.postValue(CityguidePrefs.getNewEventsFilter() ?: TreeMap())
        }
    }

    override fun showData() {
        // A non-empty model means the list was already built for this fragment instance.
        if (model.size() > 0) {
            // we already have some data
            return
        }
        w.showLoading()
        // A null here means the fragment was created by newInstance, so the full section must be
        // fetched.
        val guids = arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY) as? List<Long>
        if (guids != null) {
            // The sub-list keeps the same date window as its parent; the bounds are posted (null
            // when the parent had none) because the filtered items wait for both.
            with(sectionViewModel) {
                filterFrom.postValue(arguments?.getSerializable("BUNDLE_KEY_FILTER_FROM") as? Calendar)
                filterTo.postValue(arguments?.getSerializable("BUNDLE_KEY_FILTER_TO") as? Calendar)
            }
            // adding items from memory, do not fetch section data
            newEventsViewModel.itemsGuids.postValue(guids)
            // Only items that still have relevant dates are kept, ordered by DatesComparator, so
            // the grouping below sees them in that order.
            newEventsViewModel.itemsFiltered.observe(viewLifecycleOwner, Observer { itemsUnsorted ->
                val items = itemsUnsorted
                    .filter { ItemUtils.getRelevantDates(it.dates)?.isNotEmpty() == true }
                    .sortedWith(DatesComparator)

                model.clear()
                // The spacer always comes first, so the model is never empty after a build and a
                // later showData call returns early.
                model.add(SpaceWidget().apply { heightPx = 16.dp })

                if (items.isEmpty())
                    model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                else {
                    // Counts emitted headers so that only the first one gets true as its second
                    // argument.
                    var cnt = 0

                    // dlouhodobé
                    val longterm = filterLongterm(items)
                    if (longterm.isNotEmpty()) {
                        // Long-term items are listed first and without a header; they are removed
                        // from the day groups below.
                        model.addAll(ListItemResolver.resolve(longterm.map { ListItem(it, null) }, navigator, activity))
                    }

                    // ostatni
                    for ((title, items) in groupedByDate(filterNotLongterm(items)))
                        // Empty groups are skipped entirely, so no header appears without items
                        // under it.
                        if (items.isNotEmpty()) {
                            model.add(W.listHeaderWidget(title, cnt == 0))
                            model.addAll(ListItemResolver.resolve(items.map { ListItem(it, null) }, navigator, activity))
                            cnt++
                        }
                }

                with(w) {
                    adapter?.updateDataUsingDiff(model)
                    recyclerView?.scrollToPosition(0)
                    hideLoading()
                }
            })

        } else {
            // Starts loading the section; the chain below emits once the section data is
            // available.
            sectionViewModel.sectionGuid.postValue(section.guid)
            // These hold the last pair that produced a build; the closures below update them so a
            // repeated emission with equal values is ignored.
            var lastSVM : List<SectionFull>? = null
            var lastFilters : TreeMap<String, Set<String>>? = null
            sectionViewModel.filteredSecEag(setOf(ControlType.FROM_TO_FILTER), sectionViewModel.sections)?.zip(newEventsViewModel.filters)?.observe(this, Observer { tupple ->
                sectionViewModel.filterTree.observe(viewLifecycleOwner, Observer { tree ->
                    val sections = tupple.first
                    val filters = tupple.second

                    // Uses structural equality of the section list and the TreeMap, so an
                    // identical re-post of filters does not rebuild or scroll the list.
                    if (sections == lastSVM && filters == lastFilters)
                        return@Observer

                    lastSVM = sections
                    lastFilters = filters

                    // Only the section matching this fragment's guid is shown; if it is absent,
                    // itemsAll is null and the "unavailable" text is shown.
                    val mainSection = sections?.find { it.guid == section.guid }
                    val itemsAll = mainSection?.items?.filter { ItemUtils.getRelevantDates(it.dates)?.isNotEmpty() == true }?.sortedWith(DatesComparator)

                    model.clear()

                    // Items marked with the EVENT_HIGHLIGHTED attribute become slides; with none,
                    // no slider is added.
                    val highlightedItems = itemsAll?.let { filterHighlighted(it) }
                    if (!highlightedItems.isNullOrEmpty()) {
                        val sliderItems = highlightedItems.map { item ->
                            SlideWidget.SliderItem(
                                "",
                                item.title ?: appContext.getString(R.string.events),
                                url = item.thumbnailUrl,
                                path = item.thumbnailPath?.value,
                                onClick = View.OnClickListener {
                                    // Each slide captures its own item, so a tap opens that item's
                                    // detail.
                                    navigator?.navigateToDetail(itemGuid = item.guid)
                                }
                            )
                        }
                        // Pages are 30 % of the width, so roughly three slides are visible side by
                        // side.
                        model.add(W.slideWidget(ArrayList(sliderItems)).apply {
                            paddingTopPx = 16.dp
                            heightPx = 160.dp
                            cornerRadiusPx = getDp(6f)
                            spaceBetwenImagesPx = 8.dp
                            pageWidthPercent = 0.3f
                            textGravity = Gravity.BOTTOM
                        })
                    }
                    // zakladni filtry
                    model.add(EventsFilterWidget("Dlouhodobé").apply {
                        title = appContext.getString(R.string.long_term)
                        paddingBottomPx = 2.dp
                        // This shortcut is always added, even when the count is 0; the important
                        // one below is added only when its count is above 0.
                        count = filterLongterm(itemsAll.orEmpty()).size
                        onClickListener = View.OnClickListener {
                            // Recomputed on click from the itemsAll captured at build time, so it
                            // matches the shown count.
                            val items = itemsAll?.let { filterLongterm(it) }.orEmpty()
                            showEventsSimple(getString(R.string.long_term_events_INT_ARG, items.size), items)
                        }
                    })
                    // Null itemsAll counts as 0, which hides the important shortcut.
                    val important = itemsAll?.let { filterImportant(it).size } ?: 0
                    if (important > 0) {
                        model.add(EventsFilterWidget("Důležité").apply {
                            paddingTopPx = 0.dp
                            paddingBottomPx = 2.dp
                            title = appContext.getString(R.string.important)
                            count = important
                            onClickListener = View.OnClickListener {
                                val items = itemsAll?.let { filterImportant(it) }.orEmpty()
                                showEventsSimple(appContext.getString(R.string.important_events_INT_ARG, items.size), items)
                            }
                        })
                    }
                    // uzivatelske filtry
                    filters?.forEach { (title, filtersList) ->
                        val tempTree = tree.deepCopySimple(filtersList)
                        if (tempTree != null) {
                            // Declared as a local function so the count and the click both filter
                            // the same captured itemsAll with the same tempTree.
                            fun filteredItems() = itemsAll?.filter { tempTree.shouldShowItem(it) }.orEmpty()

                            model.add(
                                EventsFilterWidget(title).apply {
                                    paddingTopPx = 0.dp
                                    paddingBottomPx = 2.dp
                                    this.title = title
                                    cancelOnClick = View.OnClickListener {
                                        // Removing from prefs and re-posting the map makes the
                                        // filters LiveData emit again, which rebuilds this list
                                        // without the entry; the posted value may be null and is
                                        // handled as no filters.
                                        CityguidePrefs.removeNewEventsFilter(title)
                                        newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter())
                                    }
                                    count = filteredItems().size
                                    onClickListener = View.OnClickListener {
                                        showEventsSimple("${this.title} (${this.count})", filteredItems())
                                    }
                                }
                            )
                        }
                    }
                    // The add button is offered only while fewer than three filters are saved,
                    // e.g. with three saved it is hidden.
                    if (filters == null || filters.size < 3) {
                        model.add(
                            NewFilterEventWidget("+ Přidat filtr").apply {
                                paddingTopPx = 4.dp
                                paddingBottomPx = 4.dp
                                title = appContext.getString(R.string.add_filter)
                                setAccessibilityContentDescription(getString(R.string.access_add_filtered_event))
                                onClickListener = View.OnClickListener {
                                    showAddFilteredDialog()
                                }
                            }
                        )
                    }
                    // ostatni
                    if (itemsAll.isNullOrEmpty())
                        model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                    else {
                        var cnt = 0
                        // Same grouping as guid mode, but each ListItem carries mainSection as its
                        // second argument.
                        for ((title, items) in groupedByDate(filterNotLongterm(itemsAll)))
                            if (items.isNotEmpty()) {
                                model.add(W.listHeaderWidget(title, cnt == 0))
                                model.addAll(ListItemResolver.resolve(items.map { ListItem(it, mainSection) }, navigator, activity))
                                cnt++
                            }
                    }

                    with(w) {
                        adapter?.updateDataUsingDiffByIdStr(model)
                        recyclerView?.scrollToPosition(0)
                        hideLoading()
                    }
                })
            })
        }
    }

    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)

        // is from & to filter on or old from & to filter
        if (controls.any { it.type == ControlType.FROM_TO_FILTER.value } || arguments?.getBoolean("BUNDLE_KEY_HAS_FROM_TO") ?: false) {
            // Marks the date window as active; showEventsSimple reads this flag and passes it on
            // to sub-lists.
            sectionViewModel.filterFromTo.postValue(true)

            val fromToBadgeMenuItem = createBadgedMenuItem(
                appContext.getString(R.string.filter),
                Icon("assets://calendar_filter", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
            ) {
                FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager, FilterUsage.NEW_EVENTS)
            }

            // Does nothing when the menu item or its badge view is missing; when shown, the badge
            // is resized to a 14 dp square.
            fun updateBadge(visible: Boolean) {
                fromToBadgeMenuItem?.actionView?.findViewById<TextView>(R.id.badgeTextView)?.let { badge ->
                    badge.visible(visible)
                    if (visible) {
                        badge.setBackgroundResource(R.drawable.badge_background_primary)
                        badge.layoutParams = (badge.layoutParams as FrameLayout.LayoutParams).apply {
                            width = 14.dp
                            height = 14.dp
                        }
                    }
                }
            }

            // Each observer reads the other bound's current value, so the badge is visible while
            // at least one bound is set, whichever of the two changed.
            sectionViewModel.filterFrom.observe(viewLifecycleOwner, Observer {
                updateBadge(it != null || sectionViewModel.filterTo.value != null)
            })
            sectionViewModel.filterTo.observe(viewLifecycleOwner, Observer {
                updateBadge(sectionViewModel.filterFrom.value != null || it != null)
            })
        }
    }

    private fun showAddFilteredDialog() {
        val tag = "dialog_filter_events"
        // The tag lookup keeps repeated taps from stacking a second dialog on the first.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            NewEventsFilterDialog.newInstance().apply {
                // Size setup runs only if the dialog already has a window; otherwise it is skipped
                // and the dialog is still shown at its default size.
                val window = dialog?.window ?: return@apply
                window.attributes = WindowManager.LayoutParams().apply {
                    copyFrom(window.attributes)
                    // 60 % of the screen width, e.g. 1080 px gives 648 px.
                    width = (resources.displayMetrics.widthPixels * 0.6).toInt()
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
            }.show(childFragmentManager.beginTransaction(), tag)
        }
    }

    private fun showEventsSimple(title: String, items: List<ItemFull>) {
        // A call with just a title and items resolves to this overload rather than the one with
        // defaults, so sub-lists always inherit the current date window and flag.
        showEventsSimple(title, items, sectionViewModel.filterFromTo.value ?: false, sectionViewModel.filterFrom.value, sectionViewModel.filterTo.value)
    }

    private fun showEventsSimple(title: String, items: List<ItemFull>, fromTo: Boolean = false, from: Calendar? = null, to: Calendar? = null) {
        // The synthetic section only carries the title and items into the new fragment's
        // arguments, which then stores their guids.
        navigator?.navigate(newInstanceWithSectionFromMemory(SectionFull().apply {
            guid = 2135412
            this.title = title
            this.items = items
        }, fromTo, from, to))
    }

    /**
     * mutableMapOf keeps insertion order, so headers appear in the order listed. Each filter
     * builds its own Date(), and items match by any of their dates, so an item with starts on
     * several days can appear under more than one header; one whose dates all started before today
     * fits none.
     */
    private fun groupedByDate(items: List<ItemFull>) = mutableMapOf(
        "Dnes" to filterToday(items),
        "Zítra" to filterTommorow(items),
        "Pozítří" to filterDayAfterTommorow(items),
        "Déle" to filterAfter(items)
    )

    // FILTER
    private fun filterBeforeAndLongTerm(items: List<ItemFull>) = items.filter { startsBeforeDay(it, Date()) && isLongterm(it) }
    private fun filterToday(items: List<ItemFull>) = items.filter { startsAtDay(it, Date()) }
    private fun filterTommorow(items: List<ItemFull>) = items.filter { startsAtDay(it, Date().addXdays(1)) }
    private fun filterDayAfterTommorow(items: List<ItemFull>) = items.filter { startsAtDay(it, Date().addXdays(2)) }
    private fun filterAfter(items: List<ItemFull>) = items.filter { startsAfterDay(it, Date().addXdays(2)) }

    private fun filterNotLongterm(items: List<ItemFull>) = items.filter { !isLongterm(it) }
    private fun filterLongterm(items: List<ItemFull>) = items.filter { isLongterm(it) }
    private fun filterImportant(items: List<ItemFull>) = items.filter { it.attributes.any { attr -> attr.type == AttributeType.EVENT_IMPORTANT.value } }
    private fun filterHighlighted(items: List<ItemFull>) = items.filter { it.attributes.any { attr -> attr.type == AttributeType.EVENT_HIGHLIGHTED.value } }
    private fun filterByTags(items: List<ItemFull>, tags: Set<String>) =
        items.filter { it.attributes.any { attr -> attr.type == AttributeType.TAG.value && tags.contains(attr.value) } }

    /**
     * Long-term means the span from the first relevant date with a start to the last relevant date
     * with an end, in the order getRelevantDates returns them, is more than five whole days.
     */
    private fun isLongterm(item: ItemFull): Boolean {
        val relDates = ItemUtils.getRelevantDates(item.dates)
        if (relDates.isNullOrEmpty())
            return false

        val first = relDates.firstOrNull { it.startDate != null }?.startDate
        val last = relDates.lastOrNull { it.endDate != null }?.endDate
        if (first == null || last == null)
            return false

        // The millisecond difference divided by 86,400,000 is truncated, e.g. 5 days 23 hours
        // gives 5, which is not long-term, while 6 days gives 6, which is.
        val interval = last.time.minus(first.time)
        return (interval/(1000*60*60*24)) > 5 // více než 5 dní
    }

    private fun startsAfterDay(item: ItemFull, date: Date): Boolean {
        // Unlike isLongterm, these day checks look at every entry in item.dates, not only the
        // relevant ones, and skip entries without a start.
        return item.dates.any { it.startDate != null && DateUtils.isAfter(it.startDate!!, date) }
    }

    private fun startsBeforeDay(item: ItemFull, date: Date): Boolean {
        return item.dates.any { it.startDate != null && DateUtils.isBefore(it.startDate!!, date) }
    }

    private fun startsAtDay(item: ItemFull, date: Date): Boolean {
        return item.dates.any { it.startDate != null && DateUtils.isSame(it.startDate!!, date) }
    }
}
