package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.et_kutils.livedata.NetworkLiveData

/**
 * Holds app-wide single instances of the network and location LiveData, each created lazily on
 * first access.
 */
object LiveDataRepository {
    val networkLiveData: NetworkLiveData by lazy { NetworkLiveData() }
    val locationLiveData: LocationLiveData by lazy { LocationLiveData() }
}
