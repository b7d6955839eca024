/*
 * Entry point for loading road-closure editor items from a given url.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Road closures: editor items loaded from the closure url.
 */
object ClosureRepository {

    /**
     * Each call builds a new ClosureEditorFetch, so each call sends its own request.
     */
    fun fetchEditor(url: String): LiveData<Resource<EditorItemResponse>> =
        ClosureEditorFetch(url).asLiveData()
}
