/*
 * Holds a screen's section list and its filter inputs as LiveData. Setting sectionGuid starts a
 * database query through switchMap. The loaded sections then feed filterTree. filteredSecEag
 * combines the sections with the search text, date range, limited guids, sort type and filter tree
 * into one filtered list. That combined LiveData is built on the first call and cached, so the
 * first call's controls decide which inputs it follows.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.ListItemMediatorLiveData
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import java.util.Calendar

class SectionViewModel : ViewModel() {
    // pro filtrovani sekci
    val sectionGuid: MutableLiveData<Long> by lazy { MutableLiveData<Long>() }

    @JvmName("sectionsOf") fun getSections() = sections
    val sections: LiveData<List<SectionFull>> by lazy {
        // A null guid maps to AbsentLiveData. Any other guid becomes a query built by
        // QueryHelper.getSections and loaded through the section DAO.
        Transformations.switchMap(sectionGuid) {
            if (it == null)
                AbsentLiveData.create()
            else
                App.database.sectionDao().loadFullByQuery(QueryHelper.getSections(it))
        }
    }

    val sectionsLoaded = MutableLiveData<List<SectionFull>>()

    /**
     * An empty section list maps to AbsentLiveData, so no tree is built until at least one section
     * is loaded.
     */
    val filterTree: LiveData<FilterTree> by lazy { Transformations.switchMap(sections) { sec ->
        if (sec.isEmpty()) AbsentLiveData.create() else FilterTree.asLiveData(sec)
    } }

    val filterFromTo: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val filterFrom: MutableLiveData<Calendar> by lazy { MutableLiveData<Calendar>() }
    val filterTo: MutableLiveData<Calendar> by lazy { MutableLiveData<Calendar>() }

    val limitedSectionGuids: MutableLiveData<List<Long>> by lazy { MutableLiveData<List<Long>>() }

    val sortType = MutableLiveData<Int>()

    private var filteredStaff : LiveData<List<SectionFull>>? = null
    /**
     * Only the first call builds the mediator. Later calls return the cached list and ignore both
     * their controls and their sections argument.
     */
    fun filteredSecEag(controls: Set<ControlType>, sections: LiveData<List<SectionFull>>) : LiveData<List<SectionFull>> {
        if (filteredStaff == null) {
            // An input is passed only when its ControlType is in controls, and null otherwise.
            // FROM_TO_FILTER enables both date bounds, and sortType is always passed.
            val nevaru = ListItemMediatorLiveData(sections,
                if (controls.contains(ControlType.SEARCH)) searchText else null,
                if (controls.contains(ControlType.FROM_TO_FILTER)) filterFrom else null,
                if (controls.contains(ControlType.FROM_TO_FILTER)) filterTo else null,
                if (controls.contains(ControlType.HEADER_SELECT)) limitedSectionGuids else null,
                sortType,
                if (controls.contains(ControlType.FILTER)) filterTree else null
            )
            filteredStaff = nevaru.getFiltered() as LiveData<List<SectionFull>>

        }
        return filteredStaff!!

    }

    val searchText = MutableLiveData<String?>()
}
