/*
 * Loads the comments of one item. Setting itemId fetches them through MPItemsRepository. comments
 * republishes only successful responses that carry no errorCode. loading has no sources, so it
 * changes only when set from outside.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MpItemViewModel : ViewModel() {

    val itemId: MutableLiveData<Long> by lazy {
        MutableLiveData<Long>()
    }

    val commentsRes: LiveData<Resource<MpCommentsRes>> by lazy {
        // A null id yields AbsentLiveData and no fetch; each new id replaces the previous request.
        Transformations.switchMap(itemId) {
            if (it == null)
                AbsentLiveData.create<Resource<MpCommentsRes>>()
            else
                MPItemsRepository.fetchComments(it)
        }
    }

    val comments: MediatorLiveData<MpCommentsRes> by lazy {
        MediatorLiveData<MpCommentsRes>().apply {
            this.addSource(commentsRes) {
                if (it.status == Status.SUCCESS) {
                    // A successful response whose body has an errorCode is dropped, so comments
                    // keeps its previous value.
                    if (it.data?.errorCode == null) {
                        this.postValue(it?.data)
                    }
                }
            }
        }
    }

    val loading: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>()
    }


}
