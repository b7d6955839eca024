/*
 * Room DAO for Control rows: the guid-list lookup, plus a blocking query for update urls. A
 * suspend function wraps that query and moves it off the caller's thread.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Control table.
 */
@Dao
abstract class ControlDao : IUpdatableBaseDao<Control>() {
    @Query("SELECT * from Control WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Control>

    /**
     * Blocks the calling thread. Null and empty urls are dropped in SQL, so every returned string
     * is non-empty. Coroutine callers use getNewStackUrls instead.
     */
    @Query("SELECT url from Control WHERE type = 15 AND url IS NOT NULL AND url != ''")
    abstract fun loadNewStackUrls(): List<String>

    /**
     * URLs of the UPDATE (15) controls, the data stacks that AppInitCallback imports after start; the
     * query runs on the IO dispatcher, so a caller on the main thread only waits.
     */
    suspend fun getNewStackUrls(): List<String> = withContext(Dispatchers.IO) { loadNewStackUrls() }
}
