/*
 * Supplies the request for a NetworkOnlyResource: createCall asks the editor client for the
 * closure items at the url given at construction and returns that call's LiveData of the API
 * response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class ClosureEditorFetch(private val url: String): NetworkOnlyResource<EditorItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<EditorItemResponse>> {
        return CityguideClient.getEditorInstance().getClosureItems(url)
    }

}
