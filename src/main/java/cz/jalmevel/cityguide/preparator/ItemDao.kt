package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao
import java.util.Date

/**
 * Room-style DAO for items; deprecated queries are kept only until URL-based lookups replace them.
 */
abstract class ItemDao : IUpdatableBaseDao<Item>() {
    @Deprecated("nebude zavisle na guid ale na url=cityguide://events.. atp.")
    abstract fun loadImportantEventsForPisek(): LiveData<List<ItemFull>>

    @Deprecated("nebude zavisle na guid ale na url=cityguide://news.. atp.")
    abstract fun getNewMessagesCountForPisek(date: Date): LiveData<Int>

    @Deprecated("urcite pujde lip")
    abstract fun loadNewestEvents(): LiveData<List<ItemFull>>

    @Deprecated("urcite pujde lip")
    abstract fun loadNewestMessages(limit: Int = 3): LiveData<List<ItemFull>>

    abstract fun loadBySectionGuid(sectionGuid: Long): LiveData<List<ItemFull>>

    /**
     * Emits null when no item has the given guid.
     */
    abstract fun loadByGuid(itemGuid: Long): LiveData<ItemFull?>

    abstract fun loadByBeaconString(beaconString: String): LiveData<ItemFull?>

    /**
     * Returns the guid directly, not LiveData, so it must not run on the main thread.
     */
    abstract fun loadItemGuid(itemUrl: String): Long

    /**
     * The list may contain null URLs.
     */
    abstract fun loadByUrls(itemUrls: MutableList<String?>): LiveData<List<ItemFull>>

    abstract fun loadByUrlsNoLiveData(url: String): List<ItemFull?>

    /**
     * The search text is expected already converted to ASCII.
     */
    abstract fun loadBySearchText(searchTextAscii: String): LiveData<List<ItemFull>>

    abstract override fun getList(guids: MutableList<Long>): MutableList<Item>

    abstract fun getListFull(itemGuids: MutableList<Long>): MutableList<ItemFull>

    abstract fun loadByGuids(itemGuids: MutableList<Long>): LiveData<List<ItemFull>>

    abstract fun loadAllToBeDeleted(): LiveData<List<ItemFull>>

    abstract val lastMessageReleaseDate: Date?

    abstract fun getNewItemCount(itemSectionID: Long, date: Date): Int

    /**
     * Returns null when neither the guid nor the URL matches.
     */
    abstract fun loadByGuidOrUrl(guid: Long, url: String): ItemFull?

    abstract fun setHidden(itemGuid: Long, value: Boolean = true)
}
