/*
 * Declares the Room queries on the Section table, and each one runs inside a transaction. Most
 * lookups come in two forms. One returns LiveData, which Room re-runs and re-emits when the tables
 * it reads change. The other returns the result directly, runs once on the calling thread, and
 * Room rejects it on the main thread unless the database allows it. Sections are found by guid,
 * url, type or a caller-built query, and getList supplies the batch lookup that the updatable base
 * DAO declares.
 */
package cz.jalmevel.cityguide.preparator

import androidx.annotation.Nullable
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.SkipQueryVerification
import androidx.room.Transaction
import androidx.sqlite.db.SupportSQLiteQuery
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

@Dao
abstract class SectionDao : IUpdatableBaseDao<Section>() {
    @Transaction
    @Query("SELECT * FROM Section WHERE guid in (:guids)")
    abstract override fun getList(guids: List<Long>): List<Section>

    /**
     * For a single-object result Room keeps the first row, so if several rows matched, the ORDER
     * BY would decide which one is returned.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE guid = :guid ORDER BY guid")
    abstract fun loadFullByGuid(guid: Long): LiveData<SectionFull>

    /**
     * This is the blocking form of loadFullByGuid, and it returns null when no section has that
     * guid.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE guid = :guid ORDER BY guid")
    abstract fun loadFullByGuidNoLiveData(guid: Long): SectionFull?

    @Transaction
    @Query("SELECT * FROM Section WHERE guid in (:guids) ORDER BY guid")
    abstract fun loadFullListByGuid(guids: List<Long>): LiveData<List<SectionFull>>

    /**
     * A url can match several sections; the one with the lowest guid is returned, or null if none
     * match.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE url = :url ORDER BY guid")
    abstract fun loadFullByUrl(url: String): SectionFull?

    @Transaction
    @Query("SELECT * FROM Section WHERE url = :url ORDER BY guid")
    abstract fun loadBriefByUrl(url: String): LiveData<SectionBrief?>

    /**
     * The caller supplies the SQL. observedEntities lists the tables whose changes make the
     * LiveData run the query again, so a query that reads any other table won't refresh when that
     * table changes.
     */
    @Transaction
    @RawQuery(observedEntities = [Section::class, Control::class, Option::class, Item::class, Attribute::class, Date::class, Contact::class])
    abstract fun loadFullByQuery(query: SupportSQLiteQuery): LiveData<List<SectionFull>>

    @Transaction
    @Query("SELECT * FROM Section WHERE guid = :guid ORDER BY guid")
    abstract fun loadBriefByGuid(guid: Long): LiveData<SectionBrief?>

    /**
     * This is the blocking form of loadBriefByGuid, and it returns null when nothing matches.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE guid = :guid ORDER BY guid")
    abstract fun loadBriefByGuidNoliveData(guid: Long): SectionBrief?

    @Transaction
    @Query("SELECT * FROM Section WHERE guid in (:guids) ORDER BY guid")
    abstract fun loadBriefListByGuid(guids: List<Long>): LiveData<List<SectionBrief>>

    /**
     * Matches on url or on guid; the lowest guid among matches wins.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE url= :url OR guid = :guid ORDER BY guid")
    abstract fun loadBriefByGuidOrUrl(guid: Long, url: String): SectionBrief?

    @Transaction
    @Query("SELECT * FROM Section WHERE type = :type ORDER BY guid")
    abstract fun loadFullByType(type: Int): LiveData<SectionFull?>

    /**
     * loadFullByType yields only the lowest-guid section of a type, but this returns every section
     * of the type in guid order.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE type = :type ORDER BY guid")
    abstract fun loadBriefByType(type: Int): LiveData<List<SectionBrief>?>

    /**
     * The guid parameter does not narrow the query (Room needs each parameter in it); sections of
     * type 1 or 3 are returned.
     */
    @Transaction
    @Query("SELECT * FROM Section WHERE (type = 1 OR type = 3) AND :guid IS NOT NULL")
    abstract fun loadFullPre21(guid: Long): LiveData<List<SectionFull>>

    /**
     * Reads the sections, categories and tops tables rather than Section. A section is kept when
     * it is its category's own section and either its type is at most 1, its type is 3, or it is
     * linked to a top whose top_section equals guid. Selected sections sort first, then sections
     * from config.
     */
    @Deprecated(message = "Zmizi az se prekope switch to map")
    @Transaction
    @SkipQueryVerification
    @Query("SELECT * FROM sections" +
            " LEFT JOIN category_sections as cat_sec ON sections.guid = cat_sec.cat_sec_section_id" +
            " LEFT JOIN categories as cat ON cat_sec.cat_sec_category_id = cat.guid" +
            " LEFT JOIN category_tops as cat_top ON cat_top.category_id = cat.guid" +
            " LEFT JOIN tops ON tops.guid = cat_top.top_id" +
            " WHERE sections.guid = cat.cat_section AND" +
                " (sections.type <= 1 OR sections.type = 3 OR tops.top_section = :guid)" +
            " ORDER BY sections.selected DESC, sections.from_config DESC")
    /**
     * The left joins can repeat a section once per matching category or top.
     */
    // Unverified (its tables are gone), so Room maps it only to the Section entity, not to SectionFull.
    abstract fun loadFullsByGuid(guid: Long): LiveData<List<Section>>

    @Nullable
    @Transaction
    @Query("SELECT * FROM Section WHERE type = 3 ORDER BY guid LIMIT 1")
    abstract fun getNewsSection(): SectionFull?

    @Transaction
    @Query("SELECT * FROM Section WHERE type = 5 ORDER BY guid")
    abstract fun getFullAllList(): List<SectionFull>

    /**
     * Counts the type-5 sections, the same rows that getFullAllList returns; ORDER BY has no
     * effect on the single count row.
     */
    @Transaction
    @Query("SELECT count(*) FROM Section WHERE type = 5 ORDER BY guid")
    abstract fun getSettingsSectionCount(): LiveData<Int>
}
