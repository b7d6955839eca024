package cz.jalmevel.et_importer.data.model

/**
 * An imported entity that can be merged into the row already stored under the same guid, see
 * [cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao.insertOrUpdate].
 */
interface IUpdatable<T> {

    /**
     * Key by which a newly imported entity is matched with the stored one.
     */
    val updatableGuid: Long

    /**
     * Copies the values set in [new] into this entity.
     */
    fun updateFrom(new: T)
}
