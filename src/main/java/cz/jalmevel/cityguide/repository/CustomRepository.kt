/*
 * Entry point for editor items at a url chosen by the caller.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Editor items loaded from a url the section names (online editor content on the map).
 */
object CustomRepository {

    /**
     * A new CustomEditorFetch per call, so repeated calls send repeated requests.
     */
    fun fetchEditor(url: String): LiveData<Resource<EditorItemResponse>> =
        CustomEditorFetch(url).asLiveData()
}
