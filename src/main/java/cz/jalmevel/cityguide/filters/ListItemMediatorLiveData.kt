/*
 * Builds a filtered, sorted list of sections by merging several LiveData inputs into the single
 * `result` MediatorLiveData. `getFiltered` registers each non-null input as a source, and any
 * change to those inputs reruns `combineAll`. `combineAll` copies the sections, applies the
 * header, menu, search, date-range and expiry filters in that order, then sorts. A sort-type
 * change only re-sorts the current result, and distance sorting listens to the shared location
 * LiveData until one location arrives. `procesSectionPojo` overwrites the `items` of the sections
 * it is given, so it must only ever receive copies.
 */
package cz.jalmevel.cityguide.filters

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.viewModel.sectionignoreHiddenAndPassed
import cz.jalmevel.et_kutils.normalize
import org.joda.time.LocalDateTime
import java.util.Calendar
import java.util.Date

/**
 * Callers observe the object returned by `getFiltered`, which is the `result` field, not this
 * instance; the superclass itself never receives a value here.
 */
class ListItemMediatorLiveData(

    // List fields
    private val orig: LiveData<List<SectionFull>>,
    val searchText: LiveData<String?>?,

    // Dates fields
    private val dateFrom: LiveData<Calendar>?,
    private val dateTo: LiveData<Calendar>?,
    private val limitedHeaderSectionGuids: LiveData<List<Long>>?,

    // Sort fields
    private val sortType: LiveData<Int>,

    // Menu fields
    private val filterTree: LiveData<FilterTree>? = null

) : MediatorLiveData<List<SectionFull>?>() {

    /**
     * Holds the latest filtered and sorted list, or null while a required input has no value yet.
     */
    val result = MediatorLiveData<List<SectionFull>?>()

    /**
     * Call once per instance: `MediatorLiveData.addSource` throws `IllegalArgumentException` if a
     * source is added again with a different observer, and every call creates new lambdas.
     */
    fun getFiltered(): LiveData<List<SectionFull>?> {

        result.addSource(orig) {
            combineAll(orig = orig)
        }

        if (filterTree != null)
            result.addSource(filterTree) {
                combineAll(filterTree = filterTree)
            }

        if (searchText != null)
            result.addSource(searchText) {
                combineAll(searchText = searchText)
            }

        if (dateFrom != null)
            result.addSource(dateFrom) {
                combineAll(dateFrom = dateFrom)
            }

        if (limitedHeaderSectionGuids != null)
            result.addSource(limitedHeaderSectionGuids) {
                combineAll(limitedHeaderSectionGuids = limitedHeaderSectionGuids)
            }

        if (dateTo != null)
            result.addSource(dateTo) {
                combineAll(dateTo = dateTo)
            }

        // A sort change does not refilter; it re-sorts whatever `result` holds, and a null result
        // stays null.
        result.addSource(sortType) {

            handleObserveLocation(it)

            result.value = performSort(
                this.sortType.value,
                result.value,
                null
            )
        }

        return result
    }

    /**
     * Every parameter defaults to the matching field, so each call recomputes from the current
     * value of every input, whichever source fired.
     */
    private fun combineAll(
        orig: LiveData<List<SectionFull>> = this.orig,
        searchText: LiveData<String?>? = this.searchText,
        dateFrom: LiveData<Calendar>? = this.dateFrom,
        dateTo: LiveData<Calendar>? = this.dateTo,
        limitedHeaderSectionGuids: LiveData<List<Long>>? = this.limitedHeaderSectionGuids,
        sortType: LiveData<Int> = this.sortType,
        filterTree: LiveData<FilterTree>? = this.filterTree
    ) {
        // Optional date and header inputs may lack a value, but the menu and search inputs, when
        // present, must have one before any list is produced.
        if (orig.value != null && (filterTree == null || filterTree.value != null) && (searchText == null || searchText.value != null)) {

            // New section objects and item lists keep `orig` unchanged when `procesSectionPojo`
            // assigns filtered items; the `ItemFull` objects themselves are still shared.
            val copyOfOrig = ArrayList<SectionFull>()
            orig.value?.forEach {
                val full = SectionFull()
                full.updateFrom(it)
                full.guid = it.guid
                full.controls = it.controls
                val list = ArrayList<ItemFull>()
                list.addAll(it.items)
                full.items = list
                copyOfOrig.add(full)
            }

            var origList = copyOfOrig.sectionignoreHiddenAndPassed()
            val headerGuids = limitedHeaderSectionGuids?.value
            // An empty guid list means no restriction; a list of [5] keeps only the HEADER section
            // with guid 5 and drops every non-header section.
            if (limitedHeaderSectionGuids != null && headerGuids != null && headerGuids.isNotEmpty()) {
                origList = origList.filter { it.type == SectionType.HEADER.value && headerGuids.contains(it.guid) }
            }

            // Filter from filter menu
            if (filterTree != null && filterTree.value != null && !filterTree.value!!.noFiltered()) {
                origList =
                    procesSectionPojo(origList) { items ->
                        val value = filterTree.value!!;
                        items.filter {
                            value.shouldShowItem(it)
                        }
                    }
            }

            // Filter searchText
            if (searchText != null && searchText.value != null && searchText.value!!.isNotBlank()) {
                // Both the query and each item's text are lowercased with `LOCALE` and normalized,
                // so they are compared in the same form.
                val searchText = searchText.value?.toLowerCase(LOCALE)?.normalize() ?: ""
                origList =
                    procesSectionPojo(origList) { items ->
                        items.filter {
                            // Without its own search text, an item matches on its title and
                            // subtitle joined by a dollar sign.
                            val testList = it.searchText ?: "${it.title}$${it.subtitle}"
                            val itemSearchText = testList.toLowerCase(LOCALE).normalize()
                            itemSearchText.contains(searchText)
                        }
                    }
            }

            // If any from date, different check
            var dateFromStartDayMs = dateFrom?.value?.let {
                // Start of the chosen day in epoch milliseconds; the `MIN_VALUE` fallback is only
                // a placeholder, because the filter below runs only when a date is set.
                LocalDateTime.fromCalendarFields(it).millisOfDay().withMinimumValue().toDate().time
            } ?: Long.MIN_VALUE

            if (dateFrom != null && dateFrom.value != null) {
                origList =
                    procesSectionPojo(origList) { items ->
                        items.filter {

                            var result = false
                            // An item stays when any of its dates ends at or after that day start,
                            // so items with no dates or only null end dates are dropped.
                            for (date in it.dates) {
                                if (date.endDate != null && date.endDate!!.time >= dateFromStartDayMs) {
                                    result = true
                                    break
                                }
                            }
                            result
                        }
                    }
            }

            // If any to date, different check
            var dateToEndtDayMs = dateTo?.value?.let {
                LocalDateTime.fromCalendarFields(it).millisOfDay().withMaximumValue().toDate().time
            } ?: Long.MAX_VALUE

            if (dateTo != null && dateTo.value != null) {
                origList =
                    procesSectionPojo(origList) { items ->
                        items.filter {

                            // Unlike the from-filter, undated items are kept here; a dated item
                            // needs some start at or before the last millisecond of the chosen
                            // day.
                            var result = it.dates.isEmpty()

                            if (!result) for (date in it.dates) {
                                if (date.startDate != null && date.startDate!!.time <= dateToEndtDayMs) {
                                    result = true
                                    break
                                }
                            }
                            result
                        }
                    }
            }

            // This expiry filter always runs, whether or not any date input is set.
            val currentTime = Date().time

            origList =
                procesSectionPojo(origList) { items ->
                    items.filter {

                        var result = it.dates.isEmpty()

                        // `result` is overwritten on each pass and the loop stops at the first
                        // true, so an item with dates ending yesterday and tomorrow is kept; only
                        // items whose every date ended by now are dropped.
                        for (date in it.dates) {
                            result = date.endDate == null || date.endDate!!.time > currentTime
                            if (result)
                                break
                        }
                        result
                    }
                }

            result.value = performSort(
                sortType.value,
                origList,
                null
            )

        } else {
            // A null value tells observers that the inputs are not ready, rather than that nothing
            // matched.
            result.value = null
        }
    }

    /**
     * Applies the item function to every section and stores the output back into that section's
     * `items`. Non-header sections are kept even when empty. An emptied HEADER section survives
     * only if some section's `sectionSection` equals its guid.
     */
    private fun procesSectionPojo(origList: List<SectionFull>, predicateItems: (items: List<ItemFull>) -> List<ItemFull>): List<SectionFull> {
        val finalList = origList.mapNotNull {
            val items = predicateItems(it.items)

            // Side effect
            if (it.type == SectionType.HEADER.value && items.isEmpty()) {
                if (origList.any { inner -> inner.sectionSection == it.guid } == true) {
                    it.items = items
                    it
                } else null
            } else {
                it.items = items
                it
            }
        }
        return finalList
    }

    /**
     * On switching to distance sort, one location update re-sorts the result with its `second`
     * value, then the observer removes itself. Switching to any other sort removes the location
     * source.
     */
    private fun handleObserveLocation(sortType: Int) {
        if (sortType == OptionType.DISTANCE_SORT.value) {
            try {
                result.addSource(LiveDataRepository.locationLiveData) { loc ->
                    result.value = performSort(sortType, result.value, loc.second)
                    result.removeSource(LiveDataRepository.locationLiveData)
                }
            } catch (e: IllegalArgumentException) {
                // Source is already observed by another observer
            }
        } else {
            result.removeSource(LiveDataRepository.locationLiveData)
        }
    }

    private fun calculateDistances(items:List<ItemFull>, loc: Location) {
        for (item in items) {
            // Items without coordinates get `Float.MAX_VALUE`, so an ascending distance sort
            // places them last.
            val distance = if (item.latitude != null && item.longitude != null) {
                val to = Location("Preparator")
                to.latitude = item!!.latitude!!.toDouble()
                to.longitude = item!!.longitude!!.toDouble()

                loc.distanceTo(to)
            } else {
                Float.MAX_VALUE
            }
            item.distance = distance
        }
    }

    private fun performSort(sortType: Int?, list: List<SectionFull>?, position: Location?): List<SectionFull>? {
        // Sorting goes through `procesSectionPojo`, so a header whose items all disappear (e.g.
        // none have a release date) is dropped by the same rule.
        return if (list == null) null else procesSectionPojo(list) { items ->
            when (sortType) {
                OptionType.DATE_SORT.value -> {
                    // Dated items are ordered by `DatesComparator`; undated items follow in their
                    // existing order.
                    val (haveDate, nonDate) = items.partition { it.dates.isNotEmpty() }
                    haveDate.sortedWith(DatesComparator) + nonDate
                }
                OptionType.DATE_SORT_STRAKONICE.value -> {
                    // DatesComparator
                    val l = items.filter { it.dates.isNotEmpty() }.sortedWith(DatesComparator)
                    // Maps each item guid to its earliest start date still in the future. The up
                    // to ten items with the nearest such starts come first, but kept in
                    // `DatesComparator` order; then the other dated items, then the undated ones.
                    val nearestDates = mutableMapOf<Long, Date>()

                    for (item in items) {
                        for (date in item.dates.sortedBy { it.startDate }) {
                            val st: Date? = date.startDate
                            if (st != null && st.after(Date())) {
                                nearestDates.put(item.guid, st)
                                break
                            }
                        }
                    }

                    val guids = nearestDates.toList().sortedBy { it.second }.take(10).map({ it.first })

                    val first10 = l.filter { guids.contains(it.guid) }

                    first10 + (l - first10) + items.filter { it.dates.isEmpty() }
                }
                OptionType.DISTANCE_SORT.value -> {
                    // Without a position, the `distance` values left on the shared items from an
                    // earlier sort are used as they are.
                    position?.let { loc ->
                        calculateDistances(items, loc)
                    }
                    items.sortedBy { it.distance }
                }
                OptionType.RELEASE_DATE_SORT.value -> {
                    // Items with no release date are dropped, and the newest release comes first.
                    items.filter { it.releaseDate != null }.sortedByDescending {
                        it.releaseDate
                    }
                }
                else -> {
                    // Ties on `sortIndex` fall back to title, then guid, so equal entries keep a
                    // stable order.
                    items.sortedWith(compareBy( { it.sortIndex }, { it.title }, { it.guid }))
                }
            }
        }
    }
}
