/*
 * Generic Room write contract extended by the DAOs of imported entities, with Room generating the
 * SQL. @Delete and @Update match rows by primary key and skip entities that have no matching row.
 */
package cz.jalmevel.et_importer.data.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * Writes shared by the DAOs of imported entities; an insert replaces the row with the same key.
 */
interface IBaseDao<T> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg obj: T)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: List<T>)

    @Delete
    fun delete(vararg obj: T)

    @Update
    fun update(vararg obj: T)
}
