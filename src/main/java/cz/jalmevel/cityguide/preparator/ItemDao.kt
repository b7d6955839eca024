/*
 * Room DAO for Item rows, built on IUpdatableBaseDao<Item>. Methods returning LiveData re-run
 * their query when the tables it reads change, while methods returning plain values run
 * synchronously on the calling thread. Queries marked @Transaction read their ItemFull results
 * inside one transaction. The news and event filters reuse the NEWS and EVENTS subqueries, which
 * pick sections by url.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao
import java.util.Date

@Dao
abstract class ItemDao : IUpdatableBaseDao<Item>() {
    /**
     * An event counts as important when some Attribute of type 18 points at it.
     */
    @Deprecated("nebude zavisle na guid ale na url=cityguide://events.. atp.")
    @Transaction
    @Query("SELECT * FROM Item WHERE itemSection IN ($EVENTS) AND guid IN (SELECT attributeItem FROM Attribute WHERE type = 18) ORDER BY startDate")
    abstract fun loadImportantEventsForPisek(): LiveData<List<ItemFull>>

    /**
     * Counts news items released strictly after date.
     */
    @Deprecated("nebude zavisle na guid ale na url=cityguide://news.. atp.")
    @Query("SELECT count(*) FROM Item WHERE itemSection IN ($NEWS) AND releaseDate > :date")
    abstract fun getNewMessagesCountForPisek(date: Date): LiveData<Int>

    /**
     * Keeps events that have no end date or end no earlier than now, comparing against NOW in
     * epoch milliseconds.
     */
    @Deprecated("urcite pujde lip")
    @Transaction
    @Query("SELECT * FROM Item WHERE itemSection IN ($EVENTS) AND (endDate IS NULL OR endDate >= $NOW) ORDER BY startDate")
    abstract fun loadNewestEvents(): LiveData<List<ItemFull>>

    @Deprecated("urcite pujde lip")
    @Transaction
    @Query("SELECT * FROM Item WHERE itemSection IN ($NEWS) ORDER BY releaseDate DESC LIMIT :limit")
    abstract fun loadNewestMessages(limit: Int = 3): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM Item WHERE itemSection = :sectionGuid ORDER BY sortIndex")
    abstract fun loadBySectionGuid(sectionGuid: Long): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM Item WHERE guid = :itemGuid")
    abstract fun loadByGuid(itemGuid: Long): LiveData<ItemFull?>

    /**
     * Finds the item that has an Attribute of type 14 whose value equals beaconString. It emits
     * null when nothing matches, and when several match there is no ORDER BY to choose between
     * them.
     */
    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (SELECT attributeItem FROM Attribute WHERE type = 14 AND value = :beaconString) LIMIT 1")
    abstract fun loadByBeaconString(beaconString: String): LiveData<ItemFull?>

    @Query("SELECT guid FROM Item WHERE url = :itemUrl LIMIT 1")
    abstract fun loadItemGuid(itemUrl: String): Long

    /**
     * A null entry in itemUrls matches no row, because url IN (NULL) is never true in SQL.
     */
    @Transaction
    @Query("SELECT * FROM Item WHERE url IN (:itemUrls)")
    abstract fun loadByUrls(itemUrls: List<String?>): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM Item WHERE url = :url")
    abstract fun loadByUrlsNoLiveData(url: String): List<ItemFull?>

    /**
     * searchTextAscii is used as the LIKE pattern unchanged, so any % wildcards must come from the
     * caller.
     */
    @Transaction
    @Query("SELECT * FROM Item WHERE titleNormalized LIKE :searchTextAscii ORDER BY sortIndex")
    abstract fun loadBySearchText(searchTextAscii: String): LiveData<List<ItemFull>>

    @Query("SELECT * FROM Item WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): MutableList<Item>

    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (:itemGuids)")
    abstract fun getListFull(itemGuids: List<Long>): MutableList<ItemFull>

    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (:itemGuids)")
    abstract fun loadByGuids(itemGuids: List<Long>): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM Item WHERE hidden = 1")
    abstract fun loadAllToBeDeleted(): LiveData<List<ItemFull>>

    /**
     * Read through a synchronous getter. It is null when no news item exists, since max over no
     * rows is NULL.
     */
    @get:Query("SELECT max(releaseDate) FROM Item WHERE itemSection IN ($NEWS)")
    abstract val lastMessageReleaseDate: Date?

    @Query("SELECT count(*) FROM Item WHERE itemSection = :itemSectionID AND releaseDate > :date")
    abstract fun getNewItemCount(itemSectionID: Long, date: Date): Int

    /**
     * The ORDER BY term is 1 for the row whose guid matches and 0 otherwise, so DESC puts that row
     * first. Example: guid 5 and url u matching rows 5 and 9 returns row 5.
     */
    @Transaction
    @Query("SELECT * FROM Item WHERE guid = :guid OR url = :url ORDER BY guid = :guid DESC LIMIT 1")
    abstract fun loadByGuidOrUrl(guid: Long, url: String): ItemFull?

    @Query("UPDATE Item SET hidden = :value WHERE guid = :itemGuid")
    abstract fun setHidden(itemGuid: Long, value: Boolean = true)

    companion object {
        /** Guids of the news sections (url cityguide://news). */
        private const val NEWS = "SELECT guid FROM Section WHERE url = 'cityguide://news'"
        /** Guids of the event sections (url cityguide://events). */
        private const val EVENTS = "SELECT guid FROM Section WHERE url = 'cityguide://events'"
        /** Now in epoch milliseconds, the unit dates are stored in. */
        private const val NOW = "strftime('%s','now') * 1000"
    }
}
