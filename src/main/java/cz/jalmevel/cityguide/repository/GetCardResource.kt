/*
 * Fetches one MplaCard by handle as a network-only resource; createCall passes the stored handleId
 * to the mpla client's card call and returns that LiveData directly.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class GetCardResource(private val handleId: String) : NetworkOnlyResource<MplaCard>() {

    override fun createCall(): LiveData<ApiResponse<MplaCard>> =
        CityguideClient.mplaInstance.card(handleId)
}
