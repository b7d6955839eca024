/*
 * Turns a slug name or a custom URL into repository fetches and spreads each response into
 * LiveData for the screen: a loading flag, a one-time basic config, the filter config, the item
 * list and an error. Each derived value is lazy and listens to both response streams, so whichever
 * source emitted last decides its value. The filtered list keeps the last finished response so it
 * can filter again when the filter config changes. Nothing is fetched until a derived value is
 * observed and slugname or customUrl gets a value.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import java.util.HashMap

/**
 * isForUser reaches only the slug-name fetch; the custom-URL fetch ignores it.
 */
class MpItemsViewModel(isForUser: Boolean = false) : ViewModel(){

    val slugname by lazy { MutableLiveData<String>() }
    val customUrl by lazy { MutableLiveData<String>() }

    val mpResponseSlugName: LiveData<Resource<MPItemsResponse>> by lazy {
        // switchMap drops the previous repository LiveData on each new slug, so only the latest
        // request feeds the sources below; a null input maps to AbsentLiveData instead of a fetch.
        Transformations.switchMap(slugname) { input ->
            if (input == null) {
                AbsentLiveData.create()
            } else {
                MPItemsRepository.fetchMpItems(input, isForUser)
            }
        }
    }

    val mpResponseCustomUrl: LiveData<Resource<MPItemsResponse>> by lazy {
        Transformations.switchMap(customUrl) { input ->
            if (input == null) {
                AbsentLiveData.create()
            } else {
                MPItemsRepository.fetchMpItemsCustomUrl(input)
            }
        }
    }

    /**
     * Both sources post into one flag, so a finished response on one source sets it false even
     * while the other is still loading.
     */
    val loading by lazy {
        MediatorLiveData<Boolean>().apply {
            addSource(mpResponseSlugName, Observer {
                postValue(it.status == Status.LOADING)
            })
            addSource(mpResponseCustomUrl, Observer {
                postValue(it.status == Status.LOADING)
            })
        }
    }

    val basicConf by lazy {
        MediatorLiveData<BasicConf>().apply {

            addSource(mpResponseSlugName, Observer {
                if (it.status != Status.LOADING) {
                    // Set only while empty: the first finished response wins and later ones are
                    // ignored, unless that first one had no data and posted null.
                    if (value == null) {
                        postValue(it.data?.basicConf)
                    }
                }
            })

            addSource(mpResponseCustomUrl, Observer {
                if (it.status != Status.LOADING) {
                    if (value == null) {
                        postValue(it.data?.basicConf)
                    }
                }
            })
        }
    }

    val filterConf by lazy {
        MediatorLiveData<FilterConf?>().apply {

            addSource(mpResponseSlugName, Observer {
                if (it.status != Status.LOADING) {
                    if (value == null) {
                        postValue(it.data?.filterConf)
                    } else if (it.data?.filterConf != value){
                        postValue(it.data?.filterConf)
                    }
                }
            })

            addSource(mpResponseCustomUrl, Observer {
                if (it.status != Status.LOADING) {
                    if (value == null) {
                        postValue(it.data?.filterConf)
                    } else if (it.data?.filterConf != value){
                        postValue(it.data?.filterConf)
                    }
                }
            })
        }
    }

    val ITEMS_BASIC = "ITEMS_BASIC"
    /**
     * Written only by filteredItems, which sets the key to true on the first finished response and
     * never overwrites it afterwards.
     */
    val shouldZoomeMap = HashMap< String, Boolean>()

    val filteredItems by lazy {
        MediatorLiveData<List<MPItem>?>().apply {

            // Shared between the response handler and the filter observer; it stays null until a
            // non-loading response arrives.
            var lastResource: Resource<MPItemsResponse>? = null

            fun response(resource: Resource<MPItemsResponse>) {
                if (resource.status != Status.LOADING) {
                    lastResource = resource
                    if (!shouldZoomeMap.containsKey(ITEMS_BASIC)){
                        shouldZoomeMap[ITEMS_BASIC] = true
                    }
                    // Posts the unfiltered items; the filter is applied only when filterConf
                    // emits.
                    postValue(resource.data?.items)
                }
            }

            addSource(mpResponseSlugName, Observer {
                response(it)
            })
            addSource(mpResponseCustomUrl, Observer {
                response(it)
            })

            addSource(filterConf, Observer {

                // A null config leaves the current list as it is.
                if (it == null) return@Observer

                // Collects checked subcategories across all categories; a null subCategories list
                // counts as empty.
                val checkedCats = filterConf.value?.categories?.asSequence()
                    ?.flatMap {  category ->
                        (category.subCategories ?: emptyList()).asSequence()
                    }
                    ?.filter { it.checked }
                    ?.toList()

                val checkedMainCats = filterConf.value?.categories?.asSequence()
                    ?.filter {  category ->
                        category.main?.checked == true
                    }?.map { it.main }
                    ?.toList()

                // Keep items having a category that matches a checked subcategory or a checked main category
                val filtredItems = lastResource?.data?.items
                    ?.asSequence()
                    ?.filter { item ->
                        item.categories?.any { catStr ->

                            (checkedCats?.any {
                                // An item is kept if any of its category strings equals the id of
                                // a checked subcategory or of a checked main category; for example
                                // categories ["a","b"] with subcategory "b" checked is kept, and
                                // an item with null categories is dropped.
                                it.id == catStr
                            } == true) || (
                                    checkedMainCats?.any { it?.id == catStr } == true)
                        } == true

                    }?.toList()

                // Posts null if no response has finished yet.
                postValue(filtredItems)
            })

        }
    }

    val error by lazy {
        MediatorLiveData<MPError?>().apply {

            fun handleStatus(resource: Resource<MPItemsResponse>) {
                if (resource.status != Status.LOADING) {
                    // A success with no items, or with a status not listed here, posts nothing, so
                    // the previous error stays.
                    if (resource.status == Status.SUCCESS && !resource.data?.items.isNullOrEmpty()) {
                        postValue(null)
                    } else if (resource.status == Status.ERROR) {
                        postValue(MPError("Chyba", "Neznámá chyba"))
                    } else if (resource.status == Status.ERROR_AUTHORIZATION) {
                        postValue(MPError("Chyba", "Chyba autorizace"))
                    } else if (resource.status == Status.ERROR_CONNECTION) {
                        postValue(MPError("Chyba", "Chyba připojení"))
                    }
                } else {
                    // A new load clears any shown error.
                    postValue(null)
                }
            }

            addSource(mpResponseCustomUrl, Observer {
                handleStatus(it)
            })

            addSource(mpResponseSlugName, Observer {
                handleStatus(it)
            })
        }
    }
}
