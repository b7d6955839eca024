/*
 * Room queries over the Attribute table. It has the guid-list lookup that the base DAO declares
 * abstract, a live query for one row, a live list of distinct tag values and a blocking read by
 * type.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * DAO of the Attribute table; AttributeDao_Impl is its implementation.
 */
@Dao
abstract class AttributeDao : IUpdatableBaseDao<Attribute>() {
    /**
     * Guids with no row are left out, so the result can be shorter than guids.
     */
    @Query("SELECT * from Attribute WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Attribute>

    /**
     * Emits null while no attribute has the guid.
     */
    @Query("SELECT * FROM Attribute WHERE guid =:guid")
    abstract fun getAttributeByGuid(guid: Long): LiveData<Attribute?>

    /**
     * Distinct values of the TAG (12) attributes, the values the filter options can match.
     */
    @Query("SELECT DISTINCT value from Attribute WHERE type = 12")
    abstract fun getUsedOptionsValues(): LiveData<List<String>>

    /**
     * Not wrapped in LiveData, so it runs on the calling thread and blocks it until the rows are
     * read.
     */
    @Query("SELECT * from Attribute WHERE type = :type")
    abstract fun getAttributesByType(type: Int): List<Attribute>
}
