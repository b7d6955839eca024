/*
 * Passes successful API responses on to the fragment held by the given menu action and ignores
 * every other response. Items are taken from the body's entities, and reload runs on the main
 * dispatcher.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoadResponseObserver(private val menuAction: LoadMenuAction) : Observer<ApiResponse<CityguidePreparatorResponse>> {
    override fun onChanged(resp: ApiResponse<CityguidePreparatorResponse>?) {
        when (resp) {
            is ApiSuccessResponse -> {
                // Null entities end here, so the list keeps what it showed.
                val items = resp.body.entities?.extractItemsFull() ?: return
                GlobalScope.launch(Dispatchers.Main) {
                    menuAction.fragment.reload(items)
                }
            }
            else -> {}
        }
    }
}
