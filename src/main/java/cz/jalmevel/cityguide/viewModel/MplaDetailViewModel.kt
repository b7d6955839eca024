/*
 * Loads one payment and splits the response into three observable streams. Setting paymentId
 * fetches the payment through MPLARepository by switchMap. loading, paymentResVal and error each
 * observe that one response stream. Each mediator only subscribes once it is itself observed.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MplaDetailViewModel() : ViewModel() {


    val paymentId: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }



    val paymentRes: LiveData<Resource<MPLAPaymentRes>> by lazy {
        Transformations.switchMap(paymentId) {
            // A null id yields AbsentLiveData and no request.
            if (it == null)
                AbsentLiveData.create<Resource<MPLAPaymentRes>>()
            else
                MPLARepository.getMplaPayment(it)
        }
    }

    val loading: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>().apply {
            this.addSource(paymentRes) {
                // True only while the status is LOADING; any other status, including errors, posts
                // false.
                this.postValue(
                    it.status == Status.LOADING
                )
            }
        }
    }

    val paymentResVal: MediatorLiveData<MPLAPaymentRes> by lazy {
        MediatorLiveData<MPLAPaymentRes>().apply {
            this.addSource(paymentRes) {
                // Only SUCCESS with non-null data is republished, so errors keep the last payment
                // visible.
                if (it.status == Status.SUCCESS) {
                    it.data?.let {
                        this.postValue(
                            it
                        )
                    }
                }
            }
        }
    }

    val error: MediatorLiveData<MPError?> by lazy {
        MediatorLiveData<MPError?>().apply {
            this.addSource(paymentRes) {
                // Parsed from the message for every status before the when. On ERROR its error
                // text becomes the subtitle, with a fixed fallback when parsing gives null.
                val errorRes = TypeConvertors().mplaErrorFromJson(it.message)
                // SUCCESS with null data, and any status not listed, matches no branch and leaves
                // the previous error in place.
                when {
                    it.status == Status.LOADING -> this.postValue(null)
                    it.status == Status.SUCCESS && it.data != null -> {
                        this.postValue(null)
                    }
                    it.status == Status.ERROR || it.status == Status.ERROR_AUTHORIZATION -> {
                        this.postValue(MPError("Chyba", errorRes?.error ?: "Neznámá chyba"))
                    }
                    // A connection failure gets fixed text and does not use the parsed message.
                    it.status == Status.ERROR_CONNECTION -> this.postValue(MPError("Chyba", "Chyba připojení"))
                }

            }
        }
    }

}
