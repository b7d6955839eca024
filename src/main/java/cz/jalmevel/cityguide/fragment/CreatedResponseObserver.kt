/*
 * Passes each create-request result to the shared ResponseHandler, with the word that completes
 * its success toast.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource

class CreatedResponseObserver(private val handler: ResponseHandler) : Observer<Resource<MPItemResponse?>> {
    override fun onChanged(resp: Resource<MPItemResponse?>) {
        handler.invoke(resp, "vytvořeno")
    }
}
