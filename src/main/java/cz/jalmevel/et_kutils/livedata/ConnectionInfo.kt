package cz.jalmevel.et_kutils.livedata

/**
 * Connectivity state delivered by [NetworkLiveData].
 */
data class ConnectionInfo(val isConnected: Boolean)
