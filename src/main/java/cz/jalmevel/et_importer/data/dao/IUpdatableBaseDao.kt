/*
 * Merges an incoming list with stored rows keyed by updatableGuid. Existing rows are fetched in
 * batches through getList, and the incoming items are then split into new items and items whose
 * guid is already stored.
 */
package cz.jalmevel.et_importer.data.dao

import cz.jalmevel.et_importer.data.model.IUpdatable
import kotlin.math.min

abstract class IUpdatableBaseDao<T> : IBaseDao<T>
    where T : IUpdatable<T> {

    abstract fun getList(guids: List<Long>) : List<T>

    fun insertOrUpdate(itemsList: List<T>?) {
        if(itemsList == null) return

        val itemsFromDb = ArrayList<T>()

        val guidsFromDb = itemsList.map { (it.updatableGuid) }
        // load the existing rows in batches of 990 guids
        for (i in 0..guidsFromDb.size step 990) {
            val maxIndex = min(i + 990, guidsFromDb.size)
            val guids = guidsFromDb.subList(i, maxIndex)
            val x = getList(guids)
            itemsFromDb.addAll(x)
        }

        var cnt = 0
        val guids = itemsFromDb.map { (it.updatableGuid) }
        // A matched stored row takes its values from the incoming item through updateFrom, and the
        // new items and the updated stored rows then both go to insert. If the input repeats a
        // guid, only its first match is applied.
        val (toInsert, toUpdateFrom) = itemsList.partition { !guids.contains(it.updatableGuid) }
        for (itDb in itemsFromDb) {
            val itNew = toUpdateFrom.firstOrNull { (itDb.updatableGuid == it.updatableGuid) }
            if (itNew != null) {
                itDb.updateFrom(itNew)
                cnt++
            }
        }

        insert(toInsert)
        insert(itemsFromDb)
    }
}
