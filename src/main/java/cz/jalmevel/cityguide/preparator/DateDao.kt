/*
 * Room DAO for Date rows, supplying the abstract guid-list lookup.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Date table; DateDao_Impl is its implementation.
 */
@Dao
abstract class DateDao : IUpdatableBaseDao<Date>() {
    /**
     * Guids without a stored date are absent from the result.
     */
    @Query("SELECT * from Date WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Date>
}
