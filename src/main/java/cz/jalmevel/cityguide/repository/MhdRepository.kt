/*
 * Entry point for preparator documents that are shown and never stored.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Preparator documents loaded straight from a url (bus positions, parking); not saved to the database.
 */
object MhdRepository {

    /**
     * Each call is a new request, so callers wanting fresh positions call it again.
     */
    fun fetchMhd(url: String): LiveData<Resource<CityguidePreparatorResponse>> =
        MhdFetchMhdResource(url).asLiveData()
}
