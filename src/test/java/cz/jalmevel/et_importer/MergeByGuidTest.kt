/*
 * Runs IUpdatableBaseDao.insertOrUpdate against Stored, an in-memory DAO keyed by guid that counts
 * its getList calls. One test checks the merge of known and new guids; the other checks how many
 * lookups a large import makes.
 */
package cz.jalmevel.et_importer

import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao
import cz.jalmevel.et_importer.data.model.Content
import org.junit.Assert.assertEquals
import org.junit.Test

/** The importer's merge: rows are matched by guid, new ones inserted, known ones updated in place. */
class MergeByGuidTest {

    private class Stored : IUpdatableBaseDao<Content>() {
        /**
         * Keyed by guid, so inserting a known guid replaces its row; insertion order is kept.
         */
        val rows = linkedMapOf<Long, Content>()
        var lookups = 0
        override fun getList(guids: List<Long>): List<Content> {
            // One call per batch of guids the merge looks up.
            lookups++
            return guids.mapNotNull { rows[it] }
        }
        override fun insert(vararg obj: Content) = obj.forEach { rows[it.guid] = it }
        override fun insert(obj: List<Content>) = obj.forEach { rows[it.guid] = it }
        override fun delete(vararg obj: Content) = obj.forEach { rows.remove(it.guid) }
        /**
         * Update is a replace under the same guid.
         */
        override fun update(vararg obj: Content) = insert(*obj)
    }

    @Test
    fun knownGuidsKeepWhatTheImportLeavesUnsetAndNewOnesAreAdded() {
        val dao = Stored()
        dao.insert(Content(1, "https://app.city.example/diff/1.xml"), Content(2, "https://app.city.example/diff/2.xml"))

        // Guid 1 brings a null URL and should keep the stored one; guid 2 brings a new URL; guid 5
        // is new.
        dao.insertOrUpdate(listOf(Content(1, null), Content(2, "https://app.city.example/diff/3.xml"), Content(5, null)))

        assertEquals(
            mapOf(1L to "https://app.city.example/diff/1.xml", 2L to "https://app.city.example/diff/3.xml", 5L to null),
            dao.rows.mapValues { it.value.updateContentUrl }
        )
    }

    @Test
    fun storedRowsAreLookedUpInBatchesOf990() {
        val dao = Stored()
        // 2000 guids in batches of 990 are 990, 990 and 20, hence three lookups.
        dao.insertOrUpdate((1L..2000L).map { Content(it) })
        assertEquals(2000, dao.rows.size)
        assertEquals(3, dao.lookups)
    }
}
