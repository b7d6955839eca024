/*
 * Builds the LiveData of both view models so the view models only declare their properties. The
 * input holders are empty MutableLiveData that the screens set later. The outputs come from Room,
 * either directly, mapped or sorted with Transformations, or from a single liveData block on the
 * IO dispatcher. The tab bar returns the dashboard's own LiveData instance, and in the dashboard
 * sort, sections without a sortIndex go last.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.utils.CityguidePrefs
import kotlinx.coroutines.Dispatchers

// Sources of the lazy LiveData of CityguideViewModel and MapViewModelNew.

// ------- CityguideViewModel

internal fun CityguideViewModel.createSectionGuid(): MutableLiveData<Long> = MutableLiveData()

/**
 * Like every holder here, this one starts without a value, so its observers receive nothing until
 * a screen sets one.
 */
internal fun CityguideViewModel.createSection2Guid(): MutableLiveData<Long> = MutableLiveData()

internal fun CityguideViewModel.createItemGuid(): MutableLiveData<Long> = MutableLiveData()

internal fun CityguideViewModel.createItemPoisUrls(): MutableLiveData<List<String>> = MutableLiveData()

/**
 * The dashboard tiles: sections of type DASHBOARD in their sort order.
 */
internal fun CityguideViewModel.createSectionsDashboard(): LiveData<List<SectionBrief>> =
    Transformations.map(App.database.sectionDao().loadBriefByType(SectionType.DASHBOARD.value)) { sections ->
        sections.orEmpty().sortedBy { it.sortIndex ?: Int.MAX_VALUE }
    }

/**
 * The bottom tabs (shown when `c.showBottomTabBar` is set): the dashboard sections, one tab each.
 */
internal fun CityguideViewModel.createSectionsTabbar(): LiveData<List<SectionBrief>> = sectionsDashboard

/**
 * Section shortcuts of the dashboard toolbar: top-level sections that carry an ACTION_BAR_ICON
 * control.
 */
internal fun CityguideViewModel.createSectionsActionBar(): LiveData<List<SectionBrief>> =
    Transformations.map(
        App.database.sectionDao().loadFullByQuery(
            SimpleSQLiteQuery(
                "SELECT * FROM Section WHERE sectionSection IS NULL" +
                        " AND guid IN (SELECT controlSection FROM Control WHERE type = ?) ORDER BY sortIndex",
                arrayOf<Any>(ControlType.ACTION_BAR_ICON.value)
            )
        )
    ) { sections -> sections.orEmpty() }

/**
 * Controls of the dashboard toolbar: ACTION_BAR_ICON controls that belong to no section.
 */
internal fun CityguideViewModel.createControlsRootActionBar(): LiveData<List<Control>> = liveData(Dispatchers.IO) {
    // The builder block runs when the LiveData first becomes active and is not rerun after it
    // finishes, so later changes to Control rows do not reach this list.
    val guids = mutableListOf<Long>()
    // A raw query is used because only the guids are needed, and use closes the cursor even when
    // reading throws.
    App.database.query(
        SimpleSQLiteQuery(
            "SELECT guid FROM Control WHERE type = ? AND controlSection IS NULL ORDER BY guid",
            arrayOf<Any>(ControlType.ACTION_BAR_ICON.value)
        )
    ).use { cursor ->
        while (cursor.moveToNext()) guids.add(cursor.getLong(0))
    }
    // getList is skipped when there are no guids. Its result is sorted by guid again so the order
    // matches the query, without relying on getList's own order.
    emit(if (guids.isEmpty()) emptyList() else App.database.controlDao().getList(guids).sortedBy { it.guid })
}

/**
 * The newest messages of the news section.
 */
internal fun CityguideViewModel.createPinpointMsg(): LiveData<List<ItemFull>> = App.database.itemDao().loadNewestMessages()

/**
 * Events of the events section that have not ended yet.
 */
internal fun CityguideViewModel.createPinpointEvents(): LiveData<List<ItemFull>> = App.database.itemDao().loadNewestEvents()

/**
 * The important events shown on the dashboard.
 */
internal fun CityguideViewModel.createDashboardEvents(): LiveData<List<ItemFull>> = App.database.itemDao().loadImportantEventsForPisek()

/**
 * Count of news released after the last message the user has seen.
 */
internal fun CityguideViewModel.createNewMsgCount(): LiveData<Int> =
    App.database.itemDao().getNewMessagesCountForPisek(CityguidePrefs.getLastMessageReleaseDate())

// ------- MapViewModelNew

internal fun MapViewModelNew.createSectionGuid(): MutableLiveData<Long> = MutableLiveData()

internal fun MapViewModelNew.createParkingItems(): MutableLiveData<List<Item>> = MutableLiveData()

internal fun MapViewModelNew.createItemGuids(): MutableLiveData<List<Long>> = MutableLiveData()

internal fun MapViewModelNew.createMhdUrl(): MutableLiveData<String> = MutableLiveData()

internal fun MapViewModelNew.createClosureUrl(): MutableLiveData<String> = MutableLiveData()

internal fun MapViewModelNew.createParkingUrl(): MutableLiveData<String> = MutableLiveData()

internal fun MapViewModelNew.createCustomUrl(): MutableLiveData<String> = MutableLiveData()
