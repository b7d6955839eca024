/*
 * Both methods run a SupportSQLiteQuery that the caller builds through @RawQuery, and they differ
 * only in name.
 */
package cz.jalmevel.et_importer.data.dao

import androidx.room.Dao
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Runs the statements built from the import's <commands> (e.g. DELETE FROM "Item" WHERE guid = ?).
 */
@Dao
interface CommandDao {

    @RawQuery
    fun delete(query: SupportSQLiteQuery): Int

    @RawQuery
    fun update(query: SupportSQLiteQuery): Int
}
