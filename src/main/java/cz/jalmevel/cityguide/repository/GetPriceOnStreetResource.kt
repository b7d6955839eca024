/*
 * Asks for an MplaPriceRes for a place and a plate as a network-only resource; createCall forwards
 * both strings, place first, to getPriceOnScreet and returns its LiveData result.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class GetPriceOnStreetResource(private val place: String, private val plate: String) : NetworkOnlyResource<MplaPriceRes>() {

    override fun createCall(): LiveData<ApiResponse<MplaPriceRes>> =
        CityguideClient.mplaInstance.getPriceOnScreet(place, plate)
}
