/*
 * Turns a few input holders (section and item guids, search text, POI URL lists) into
 * database-backed LiveData streams that screens observe. Each derived stream is built lazily with
 * Transformations.switchMap, so setting an input replaces the previous query with a new one. A
 * null or empty input yields AbsentLiveData instead of a query. The two filter trees sit one level
 * further down and are rebuilt from sectionsEager on every emission. Booking defaults are read
 * once from CityguidePrefs.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterTreeSettings
import cz.jalmevel.cityguide.fragment.Booking
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.normalize

class CityguideViewModel : ViewModel() {
    val sectionGuid : MutableLiveData<Long> by lazy {createSectionGuid()}
    val sectionsDashboard : LiveData<List<SectionBrief>> by lazy {createSectionsDashboard() }
    val sectionsTabbar : LiveData<List<SectionBrief>> by lazy {createSectionsTabbar()}
    val sectionsActionBar : LiveData<List<SectionBrief>> by lazy {createSectionsActionBar()}
    val controlsRootActionBar : LiveData<List<Control>> by lazy {createControlsRootActionBar()}

    @Deprecated("urcite jde lip")
    val pinpointMsg : LiveData<List<ItemFull>> by lazy {createPinpointMsg()}
    @Deprecated("urcite jde lip")
    val pinpointEvents : LiveData<List<ItemFull>> by lazy {createPinpointEvents()}
    val dashboardEvents : LiveData<List<ItemFull>> by lazy {createDashboardEvents()}

    /**
     * sections2 reads section2Guid, which is declared further down; this works because both are
     * lazy, so section2Guid is created on first access after construction has finished.
     */
    val sections2 : LiveData<List<SectionFull>> by lazy {
        Transformations.switchMap(section2Guid) {
            if (it == null) AbsentLiveData.create()
            else App.database.sectionDao().loadFullByQuery(QueryHelper.getSections(it))
        }
    }
    // sekce nactene podle sectionGuid
    val sectionsEager : LiveData<List<SectionFull>> by lazy {
        Transformations.switchMap(sectionGuid) {
            if (it == null) AbsentLiveData.create()
            else App.database.sectionDao().loadFullPre21(it)
        }
    }
    val itemGuid  : MutableLiveData<Long> by lazy {createItemGuid()}
    // polozka nactena podle itemGuid
    val itemEager : LiveData<ItemFull> by lazy {
        Transformations.switchMap(itemGuid) {
            if (it == null) AbsentLiveData.create()
            else App.database.itemDao().loadByGuid(it) as LiveData<ItemFull>
        }
    }

    val layerFilterTree: LiveData<FilterTree> by lazy {
        // The layer and style trees share this shape and differ only in control type and settings;
        // if no sections are left after sectionignoreHiddenAndPassed, observers get AbsentLiveData
        // rather than an empty tree.
        Transformations.switchMap(sectionsEager) { orig ->
            val sections = orig.sectionignoreHiddenAndPassed()
            if (sections.isEmpty()) AbsentLiveData.create()
            else FilterTree.asLiveData(sections,ControlType.MAPBOX_LAYER_FILTER,FilterTreeSettings.mapboxLayer)
        }
    }
    val styleFilterTree: LiveData<FilterTree> by lazy {
        Transformations.switchMap(sectionsEager) { orig ->
            val sections = orig.sectionignoreHiddenAndPassed()
            if (sections.isEmpty()) AbsentLiveData.create()
            else FilterTree.asLiveData(sections,ControlType.MAPBOX_STYLE_CHANGE,FilterTreeSettings.mapboxStyle)
        }
    }


    //------- search (vyhledavaci lista)
    val searchText : MutableLiveData<String> =  MutableLiveData()

    val searchListItems : LiveData<List<ItemFull>> by lazy {
        Transformations.switchMap(searchText) {
            if (it != null && it.isNotEmpty())
                // Null or empty text skips the query; otherwise the text is normalized and wrapped
                // in percent signs, so input "x" is passed as "%" + "x".normalize() + "%".
                db.itemDao().loadBySearchText("%"+it.normalize()+"%")
            else
                AbsentLiveData.create()
        }
    }

    val mediatorLiveData : MediatorLiveData<List<ListItem>> by lazy {
        MediatorLiveData<List<ListItem>>().apply {addSource(searchListItems) {
            // A null search result is published as an empty list; each item is wrapped in ListItem
            // with null as its second argument.
            value                                                     = it?.map { ListItem(it,null) } ?: emptyList()
        }
        }
    }

    // konec SEARCH

    val itemPoisUrls : MutableLiveData<List<String>> by lazy {createItemPoisUrls()}

    val itemPois : LiveData<List<ItemFull>> by lazy {
        Transformations.switchMap(itemPoisUrls) {
            // A null or empty URL list produces AbsentLiveData, so no lookup runs for it.
            if (it != null && it.isNotEmpty())
                App.database.itemDao().loadByUrls(it)
            else
                AbsentLiveData.create()
        }
    }

    val newMsgCount : LiveData<Int> by lazy {createNewMsgCount()}
    var newCountMap : HashMap<Long,Int>? = null


    /**
     * Built once on first access, so later changes to the stored user info are not reflected here.
     */
    val booking : Booking by lazy {
        val userInfo = CityguidePrefs.userInfo
        val email = userInfo?.email ?: ""
        val firstname = userInfo?.firstname
        val surname = userInfo?.surname
        // The separating space is added only when both names are non-blank: "A" and "B" give "A
        // B", while "A" with a null surname gives "A".
        val fill = if ( !firstname.isNullOrBlank() && !surname.isNullOrBlank() ) " " else ""
        val name = "${firstname ?: ""}$fill${surname ?: ""}"
        val phone = userInfo?.phone ?: ""
        Booking(name, email, phone)
    }
    val section2Guid : MutableLiveData<Long> by lazy {createSection2Guid()}
}
