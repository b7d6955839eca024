/*
 * Room DAO for Option rows, supplying the abstract guid-list lookup.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Option table; OptionDao_Impl is its implementation.
 */
@Dao
abstract class OptionDao : IUpdatableBaseDao<Option>() {
    /**
     * Guids with no stored option are left out of the returned list.
     */
    @Query("SELECT * from Option WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Option>
}
