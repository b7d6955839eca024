/*
 * Room DAO for the Content table built on IUpdatableBaseDao. The LIMIT 1 reads assume a single row
 * and take whichever row SQLite returns first if there are several.
 */
package cz.jalmevel.et_importer.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.model.Content

/**
 * The table holds at most one meaningful row: the content info of the last import.
 */
@Dao
abstract class ContentDao : IUpdatableBaseDao<Content>() {

    /**
     * Implements the base class's lookup by guid, and an empty guid list gives an empty result.
     */
    @Query("SELECT * from Content WHERE guid IN (:guidList)")
    abstract override fun getList(guidList: List<Long>): List<Content>

    /**
     * Emits null while no update URL is stored.
     */
    @Query("SELECT updateContentUrl FROM Content LIMIT 1")
    abstract fun getUpdateContentUrl(): LiveData<String>

    /**
     * Returns null before any import has been saved. The query is synchronous, so it must not run
     * on the main thread.
     */
    @Query("SELECT * FROM Content LIMIT 1")
    abstract fun getContent(): Content?
}
