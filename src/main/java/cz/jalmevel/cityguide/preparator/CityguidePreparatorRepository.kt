/*
 * Writes a preparator import response into the app database. The class gives PreparatorRepository
 * its import call, default URL and a live view of the stored update-content URL. saveResponseToDB
 * may clear all tables, then saves the previous newest message date, normalizes titles, inserts
 * each entity list and stores content only when it has an update URL.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.C
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.normalize
import java.util.Date

class CityguidePreparatorRepository : PreparatorRepository<CityguidePreparatorResponse>() {
    override val importLiveDataCall = CityguideClient.instance::import
    /**
     * Reads the content table, which saveResponseToDB fills only when a response carries an update
     * URL.
     */
    override val updateContentUrlLiveData: LiveData<String> = DB.contentDao().getUpdateContentUrl()
    override val defaultUrl = C.preparatorUrl

    override fun saveResponseToDB(response: CityguidePreparatorResponse) {
        // With null entities nothing happens: no clearing, no saved date, no inserts.
        response.entities?.let { ents: Entities ->
            val db1: CityguideDatabase = DB
            // When set, every table is emptied first, so the import replaces the data instead of
            // merging it.
            if(C.deleteDbBeforeImport) {
                db1.clearAllTables()
            }
            // Read before the inserts below, so the saved release date is that of the newest
            // message held before this import.
            val lastMesRDate: Date? = db1.itemDao().lastMessageReleaseDate
            CityguidePrefs.saveLastMessageReleaseDate(lastMesRDate)

            /**
             * Calculate title_normalized
             */
            ents.item?.forEach { item ->
                item.titleNormalized = item.title?.normalize()
            }

            /**
             * Save to DB
             */
            db1.sectionDao().insertOrUpdate(ents.section)
            // Items are inserted only after titleNormalized is set above, so each stored item has
            // its normalized title.
            db1.itemDao().insertOrUpdate(ents.item)
            db1.attributeDao().insertOrUpdate(ents.attribute)
            db1.controlDao().insertOrUpdate(ents.control)
            db1.optionDao().insertOrUpdate(ents.option)
            db1.dateDao().insertOrUpdate(ents.date)
            db1.contactCardDao().insertOrUpdate(ents.contactCard)
            db1.contactDao().insertOrUpdate(ents.contact)

            // Without an update URL the content table is not written at all.
            if (ents.content?.updateContentUrl != null)
                db1.contentDao().insertOrUpdate(listOf(ents.content!!))
        }
    }
}
