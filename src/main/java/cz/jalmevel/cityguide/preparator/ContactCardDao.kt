/*
 * Room DAO for ContactCard rows, supplying the guid-list lookup that the base DAO declares
 * abstract.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the ContactCard table.
 */
@Dao
abstract class ContactCardDao : IUpdatableBaseDao<ContactCard>() {
    /**
     * Guids with no stored card are left out of the result.
     */
    @Query("SELECT * from ContactCard WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<ContactCard>
}
