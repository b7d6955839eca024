/*
 * Supplies the request for a NetworkOnlyResource: createCall fetches editor items at the url given
 * at construction through the editor client's getClosureItems, the same call that
 * ClosureEditorFetch makes.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class CustomEditorFetch(private val url: String): NetworkOnlyResource<EditorItemResponse>() {
    override fun createCall(): LiveData<ApiResponse<EditorItemResponse>> {
        return CityguideClient.getEditorInstance().getClosureItems(url)
    }
}
