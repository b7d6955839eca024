/*
 * Builds the map screen's data from several inputs: a section guid, a list of item guids and four
 * URLs. Each input is turned into database or repository LiveData by switchMap. allItems merges
 * those results into one map keyed by ITEMS_PARKING, ITEMS_OTHER and ITEMS_MHD. filters derives
 * the selectable options from the section's filter control, counted against those items.
 * filtredItems combines allItems with filters. Properties are lazy and the mediators only run
 * while observed, so the wiring starts on first access. The network sources also drive
 * refreshIconDelegate's animation.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.fragment.refresIconDelegate
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.repository.ClosureRepository
import cz.jalmevel.cityguide.repository.CustomRepository
import cz.jalmevel.cityguide.repository.MhdRepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

/**
 * These three keys are the only keys written into allItems and filtredItems. Each source replaces
 * only its own key and copies the rest.
 */
val ITEMS_PARKING = "ITEMS_PARKING"
val ITEMS_OTHER = "ITEMS_OTHER"
val ITEMS_MHD = "ITEMS_MHD"

class MapViewModelNew : ViewModel() {

    /**
     * When null, network status changes simply skip the animation calls.
     */
    var refreshIconDelegate: refresIconDelegate? = null

    /**
     * SectionDetail to show
     */
    val sectionGuid: MutableLiveData<Long> by lazy {
        createSectionGuid()
    }

    /**
     * LiveData of SectionDetail
     */
    val section: LiveData<SectionFull> by lazy {
        // switchMap drops the previous query when the guid changes. A null guid gives
        // AbsentLiveData instead of a database read.
        sectionGuid.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> App.database.sectionDao().loadFullByGuid(it)
            }
        }
    }

    /**
     * LiveData of parking items
     */
    val parkingItems: MutableLiveData<List<Item>> by lazy {
        createParkingItems()
    }

    /**
     * A plain map, not LiveData. Each key is set to true only when absent, so a value a consumer
     * later changes survives further refreshes.
     */
    val shouldZoomeMap = HashMap<String, Boolean>()

    /**
     * LiveData of the filters
     */
    val filters: MediatorLiveData<HashMap<Option, Boolean>> by lazy {
        MediatorLiveData<HashMap<Option, Boolean>>().apply {
            // Starts empty so doFiltredItems sees an empty filter map, and shows all items, before
            // any options are computed.
            value = HashMap()
            addSource(section) { t ->
                t?.let {
                    // Each non-null section adds a source watching that section's saved unselected
                    // filters, so a change in them recomputes the options.
                    addSource(NewFilterPrefs(it.guid).unSelectedFiltersLiveData) {
                        doFilters()
                    }
                }
                doFilters()
            }
            // Items matter too, because an option is only kept while at least one item carries its
            // tag.
            addSource(allItems) {
                doFilters()
            }
        }
    }

    /**
     * LiveData of items filtered
     */
    val filtredItems: MediatorLiveData<HashMap<String, List<Item>>> by lazy {
        MediatorLiveData<HashMap<String, List<Item>>>().apply {
            value = HashMap()
            // Recomputes whenever either the item map or the option selection changes.
            addSource(allItems) {
                doFiltredItems()
            }
            addSource(filters) {
                doFiltredItems()
            }
        }
    }



    /**
     * LiveData of all map items
     */
    val allItems : MediatorLiveData<HashMap<String, List<Item>>> by lazy {
        MediatorLiveData<HashMap<String, List<Item>>>().apply {
            // The initial empty map lets the handlers below copy value with !! before any source
            // has emitted.
            value = java.util.HashMap()
            addSource(section) {s ->
                s?.let {section ->
                    // util variable
                    val hm = java.util.HashMap<String, List<Item>>()

                    // are the items are parking places?
                    val isParking = section.items.firstOrNull { item ->
                        item.attributes.firstOrNull { attribute ->
                                attribute.type == AttributeType.PARKING.value
                            } != null
                    } != null

                    // getting and actualizing items
                    if(isParking) {
                        // Copies the current map and replaces one key, so the other sources'
                        // entries survive and observers receive a new map instance.
                        hm.putAll(value!!)
                        hm[ITEMS_PARKING] = section.items
                        // Kept separately so the parking source can later patch these items'
                        // free-spot attributes.
                        parkingItems.postValue(section.items)
                        if (! shouldZoomeMap.containsKey(ITEMS_PARKING)) {
                            shouldZoomeMap[ITEMS_PARKING] = true
                        }
                        value = hm
                    } else {
                        hm.putAll(value!!)
                        hm[ITEMS_OTHER] = section.items
                        if (! shouldZoomeMap.containsKey(ITEMS_OTHER)) {
                            shouldZoomeMap[ITEMS_OTHER] = true
                        }
                        value = hm
                    }
                }
            }
            // Classifies guid-loaded items the same way as section items. Whichever of the two
            // emits last decides the content of that key.
            addSource(itemsEager) {l ->
                l?.let { items ->
                    // util variable
                    val hm = java.util.HashMap<String, List<Item>>()

                    // are the items are parking places?
                    val isParking = items.firstOrNull { item ->
                        item.attributes.firstOrNull { attribute ->
                            attribute.type == AttributeType.PARKING.value
                        } != null
                    } != null

                    // getting and actualizing items
                    if(isParking) {
                        hm.putAll(value!!)
                        hm[ITEMS_PARKING] = items
                        parkingItems.postValue(items)
                        if (! shouldZoomeMap.containsKey(ITEMS_PARKING)) {
                            shouldZoomeMap[ITEMS_PARKING] = true
                        }
                        value = hm
                    } else {
                        hm.putAll(value!!)
                        hm[ITEMS_OTHER] = items
                        if (! shouldZoomeMap.containsKey(ITEMS_OTHER)) {
                            shouldZoomeMap[ITEMS_OTHER] = true
                        }
                        value = hm
                    }
                }
            }
            addSource(closure) {
                // Any status other than LOADING stops the animation, including errors.
                if (it.status == Status.LOADING) {
                    refreshIconDelegate?.startAnimation()
                } else {
                    refreshIconDelegate?.stopAnimation()
                }
                // Only SUCCESS with non-null data changes the map. A null items list becomes an
                // empty list and clears ITEMS_OTHER.
                it.data?.let { e ->
                    when (it.status) {
                        Status.SUCCESS -> {
                            // get and crete items
                            val items = e.items
                                ?.mapNotNull { t -> t?.toItemFullForClosure() }
                                ?: emptyList()

                            // util hash map
                            val hm = java.util.HashMap<String, List<Item>>()
                            hm.putAll(value!!)
                            hm[ITEMS_OTHER] = items

                            // set should zoom
                            if (! shouldZoomeMap.containsKey(ITEMS_OTHER)) {
                                shouldZoomeMap[ITEMS_OTHER] = true
                            }

                            // send values
                            this.value = hm
                        }
                        else -> {}
                    }
                }
            }
            // Handled like closure and writing the same ITEMS_OTHER key. Closure, custom, and
            // non-parking section or guid results replace one another there.
            addSource(custom) {
                if (it.status == Status.LOADING) {
                    refreshIconDelegate?.startAnimation()
                } else {
                    refreshIconDelegate?.stopAnimation()
                }
                it.data?.let { e ->
                    when (it.status) {
                        Status.SUCCESS -> {
                            // get and crete items
                            val items = e.items
                                ?.mapNotNull { t -> t?.toItemFullForClosure() }
                                ?: emptyList()

                            // util hash map
                            val hm = java.util.HashMap<String, List<Item>>()
                            hm.putAll(value!!)
                            hm[ITEMS_OTHER] = items

                            // set should zoom
                            if (! shouldZoomeMap.containsKey(ITEMS_OTHER)) {
                                shouldZoomeMap[ITEMS_OTHER] = true
                            }

                            // send values
                            this.value = hm
                        }
                        else -> {}
                    }
                }
            }
            // Writes ITEMS_MHD. When entities is null or extractItemsFull returns null, the map is
            // left untouched; an empty list is still written.
            addSource(mhd) {
                if (it.status == Status.LOADING) {
                    refreshIconDelegate?.startAnimation()
                } else {
                    refreshIconDelegate?.stopAnimation()
                }
                it.data?.let { e ->
                    when (it.status) {
                        Status.SUCCESS -> {
                            val items = e.entities?.extractItemsFull()
                            val hm = java.util.HashMap<String, List<Item>>()
                            if (items != null) {
                                hm.putAll(value!!)
                                hm[ITEMS_MHD] = items

                                // set should zoom
                                if (! shouldZoomeMap.containsKey(ITEMS_MHD)) {
                                    shouldZoomeMap[ITEMS_MHD] = true
                                }

                                this.value = hm
                            }
                        }
                        else -> {}
                    }
                }
            }
            // Uses the response only to patch the items already in parkingItems; it adds no new
            // items.
            addSource(parking) {
                if (it.status == Status.LOADING) {
                    refreshIconDelegate?.startAnimation()
                } else {
                    refreshIconDelegate?.stopAnimation()
                }
                it.data?.let { e ->
                    when (it.status) {
                        Status.SUCCESS -> {
                            val ent = e.entities

                            // aktualize the actual value
                            parkingItems
                                .value
                                ?.forEach {
                                    // Every entry of parkingItems must be an ItemFull, or this
                                    // cast throws.
                                    val item = it as ItemFull
                                    ent
                                        ?.attribute
                                        ?.forEach {
                                            // Kept as y because the nested lambdas shadow it.
                                            val y = it
                                            // Example: item guid 7 holds [PARKING,
                                            // PARKING_FREE_SPOTS]. A response attribute for item 7
                                            // yields [PARKING, that response attribute]. The item
                                            // object is changed in place, so the same objects
                                            // already in allItems change too.
                                            if (it.attributeItem == item.guid) {
                                                val l = ArrayList<Attribute>()
                                                item
                                                    .attributes
                                                    ?.forEach {
                                                        if (it.type != AttributeType.PARKING_FREE_SPOTS.value) {
                                                            l.add(it)
                                                        }
                                                    }
                                                l.add(y)
                                                item.attributes = l
                                            }
                                        }
                                }
                            val hm = java.util.HashMap<String, List<Item>>()
                            hm.putAll(value!!)
                            // If parkingItems has no value yet, nothing is posted and the map is
                            // unchanged.
                            parkingItems
                                .value
                                ?.let { items ->
                                    hm[ITEMS_PARKING] = items

                                    // set should zoom
                                    if (! shouldZoomeMap.containsKey(ITEMS_PARKING)) {
                                        shouldZoomeMap[ITEMS_PARKING] = true
                                    }

                                    this.value = hm
                                }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Items to show
     */
    val itemGuids: MutableLiveData<List<Long>> by lazy {
        createItemGuids()
    }

    /**
     * LiveData of ItemFull
     */
    val itemsEager: LiveData<List<ItemFull>> by lazy {
        // A null guid list gives AbsentLiveData; otherwise the items are loaded from the database.
        itemGuids.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> App.database.itemDao().loadByGuids(it)
            }
        }
    }

    /**
     * Gpx path
     */
    var gpxPath: MutableLiveData<String> = MutableLiveData()

    /**
     * MHD url
     */
    val mhdUrl: MutableLiveData<String> by lazy {
        createMhdUrl()
    }

    /**
     * LiveData response form mhd
     */
    val mhd: LiveData<Resource<CityguidePreparatorResponse>> by lazy {
        // Each new URL starts a fresh fetch, and switchMap stops listening to the previous one.
        mhdUrl.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> cz.jalmevel.cityguide.repository.MhdRepository.fetchMhd(it)
            }
        }
    }

    /**
     * Closure url
     */
    val closureUrl: MutableLiveData<String> by lazy {
        createClosureUrl()
    }

    /**
     * LiveData response from closure
     */
    val closure: LiveData<Resource<EditorItemResponse>> by lazy {
        closureUrl.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> ClosureRepository.fetchEditor(it)
            }
        }
    }

    /**
     * Parking url
     */
    val parkingUrl: MutableLiveData<String> by lazy {
        createParkingUrl()
    }

    /**
     * LiveData response form parking
     */
    val parking: LiveData<Resource<CityguidePreparatorResponse>> by lazy {
        // Uses the same fetchMhd call as mhd but with parkingUrl, so its response has the same
        // CityguidePreparatorResponse shape.
        parkingUrl.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> MhdRepository.fetchMhd(it)
            }
        }
    }

    /**
     * CUstom url
     */
    val customUrl: MutableLiveData<String> by lazy {
        createCustomUrl()
    }

    /**
     * Custom response live data
     */
    val custom : LiveData<Resource<EditorItemResponse>> by lazy {
        customUrl.switchMap {
            when (it) {
                null -> AbsentLiveData.create()
                else -> CustomRepository.fetchEditor(it)
            }
        }
    }

    /**
     * Filter items, post filtered options
     */
    fun doFilters() {
        // get item detail from the section
        val sec = this.section.value
        val mapOfItems = allItems.value
        // The section guid, or -1 while it is unset, selects which saved unselected filters are
        // read.
        val savedFilters = NewFilterPrefs(sectionGuid.value ?: -1L).unselectedFilters

        // Create new attributes map
        if(sec != null) {
            // utils variables
            val hm = java.util.HashMap<Option, Boolean>()
            // Only the first FILTER control is used, and only its SECOND_LEVEL_FILTER options.
            // With no such control the result is an empty map.
            val fil =
                sec.controls
                    ?.firstOrNull { it.type == ControlType.FILTER.value }
                    ?.options
                    ?.filter { it.type == OptionType.SECOND_LEVEL_FILTER.value }

            // attach items to the filters
            fil
                ?.forEach {
                    // An option is kept only if some item, under any key, carries its tag. It is
                    // marked true unless its value is in the saved unselected list. Options A, B
                    // and C with items tagged A and B and saved [B] give {A: true, B: false}.
                    if (this.getCountOfFilter(mapOfItems?.values?.flatten(), it) != 0) {
                        hm[it] = savedFilters?.firstOrNull { t -> t == it.value } == null
                    }
                }
            // postValue delivers later on the main thread, so filtredItems recomputes on a later
            // pass, not within this call.
            this.filters
                .postValue(hm)
        }

    }

    /**
     * Get the items count of the filters
     * @param items: items to count
     * @param filter: it will be filtered by this option
     * @return integer: count of items that belong to the filter
     */
    fun getCountOfFilter(items: List<Item>?, filter: Option) =

        items
            ?.filter {
                (it as? ItemFull)
                    ?.attributes
                    ?.firstOrNull { it.type == AttributeType.TAG.value }
                    ?.value == filter.value
            }
            ?.size
            ?: 0

    /**
     * Filters items, post filtered items
     */
    fun doFiltredItems() {
        val filt = this.filters.value
        val hm = java.util.HashMap<String, List<Item>>()
        // No options, or no option value yet, means nothing is filtered: every list is copied as
        // it is.
        if (filt.isNullOrEmpty()) {
            this.allItems.value?.let {hm.putAll(it)}
        } else {
            this.allItems
                .value
                ?.forEach {
                    // Options whose flag is true. If none are true, every list, including
                    // ITEMS_MHD and ITEMS_PARKING, becomes empty.
                    val checkedFilter = filt.filter { it.value }
                    // Keeps items whose first TAG value equals a checked option's value. With
                    // checked {A}, ITEMS_OTHER [x tagged A, y tagged B] becomes [x].
                    val list =
                        it
                            .value
                            .filter { t ->
                                checkedFilter
                                    .keys
                                    .firstOrNull { r ->
                                        r.value ==  (t as? ItemFull)
                                            ?.attributes
                                            ?.firstOrNull { it.type == AttributeType.TAG.value }
                                            ?.value
                                    } != null
                            }
                    hm[it.key] = list
                }
        }
        this.filtredItems.postValue(hm)
    }

}
