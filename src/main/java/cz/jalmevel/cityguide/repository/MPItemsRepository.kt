/*
 * Stateless facade over the marketplace item calls. Each method wraps one request object and
 * returns its LiveData, which carries a Resource of that request's reply. Nothing is kept between
 * calls, so two calls with the same arguments send two requests.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * Entry point for the MP (marketplace) items API; every call starts a new network-only request.
 */
object MPItemsRepository {

    /**
     * Items of the section with the given slug; isForUser asks for the current user's items only.
     */
    fun fetchMpItems(slugname: String, isForUser: Boolean = false): LiveData<Resource<MPItemsResponse>> =
        MPItemsFetch(isForUser, slugname).asLiveData()

    /**
     * Items from a complete url (taken from the section's url).
     */
    fun fetchMpItemsCustomUrl(customUrl: String): LiveData<Resource<MPItemsResponse>> =
        MPItemsCustomUrlFetch(customUrl).asLiveData()

    /**
     * Create, edit and delete all answer with an MPItemResponse in a Resource; callers observe the
     * returned LiveData to learn the outcome.
     */
    fun createItem(item: MPItem): LiveData<Resource<MPItemResponse>> = MPItemCreate(item).asLiveData()

    fun editItem(item: MPItem): LiveData<Resource<MPItemResponse>> = MPItemEdit(item).asLiveData()

    /**
     * Items are addressed by numeric id here, while fetchMpItems selects them by section slug.
     */
    fun deleteItem(id: Long): LiveData<Resource<MPItemResponse>> = MPItemDelete(id).asLiveData()

    /**
     * reportItem and reportComment both send the reported id with a free-text description and
     * answer with MPItemResponse.
     */
    fun reportItem(id: Long, description: String): LiveData<Resource<MPItemResponse>> =
        MPItemReport(id, description).asLiveData()

    fun reportComment(id: Long, description: String): LiveData<Resource<MPItemResponse>> =
        MPCommentReport(id, description).asLiveData()

    /**
     * Comment threads of the item with this id.
     */
    fun fetchComments(id: Long): LiveData<Resource<MpCommentsRes>> = MPCommentsFetch(id).asLiveData()

    /**
     * Sends a comment; the reply carries the item's updated comment threads.
     */
    fun sendComment(req: MpCommentReq): LiveData<Resource<MpCommentsRes>> = MPCommentSend(req).asLiveData()
}
