package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Control table.
 */
@Dao
abstract class ControlDao : IUpdatableBaseDao<Control>() {
    @Query("SELECT * from Control WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Control>

    /**
     * URLs of the UPDATE (15) controls, the data stacks that AppInitCallback imports after start.
     * Blocking: call it off the main thread.
     */
    @Query("SELECT url from Control WHERE type = 15 AND url IS NOT NULL AND url != ''")
    abstract fun getNewStackUrls(): List<String>
}
