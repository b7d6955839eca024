/*
 * Room DAO for Contact rows, supplying the abstract guid-list lookup.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Contact table.
 */
@Dao
abstract class ContactDao : IUpdatableBaseDao<Contact>() {
    /**
     * Guids with no stored contact are missing from the result.
     */
    @Query("SELECT * from Contact WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Contact>
}
