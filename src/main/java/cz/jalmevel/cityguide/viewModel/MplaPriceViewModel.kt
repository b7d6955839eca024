/*
 * Turns a place and a licence plate into a street-parking price lookup, and a payment request into
 * a payment call, exposing each result together with derived loading and error streams. Setting
 * both place and plate starts the price lookup, and setting mplaPaymentReq starts the payment. The
 * loading and error mediators only follow their result streams while they themselves have active
 * observers.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.et_kutils.DoubleTrigger
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MplaPriceViewModel: ViewModel() {
    val place by lazy { MutableLiveData<String>() }
    val plate by lazy { MutableLiveData<String>() }
    /**
     * switchMap drops the previous repository source whenever place or plate changes, so only the
     * result for the latest pair reaches observers.
     */
    val parkingRes: LiveData<Resource<MplaPriceRes>> by lazy { Transformations.switchMap(DoubleTrigger(place, plate)) { input ->
            when(input.first != null && input.second != null) {
                // The non-null check above is what makes both !! safe; until both place and plate
                // are set, observers get a result without prices (the plate button alone) instead of a request.
                true -> MPLARepository.getPriceOnStreet(input.first!!, input.second!!)
                else -> MutableLiveData(Resource.success(null))
            }
        }
    }
    /**
     * True only while the latest price result is LOADING; postValue delivers on the main thread,
     * and if several values are posted before delivery, the last one wins.
     */
    val loading by lazy {
        MediatorLiveData<Boolean>().apply {
            addSource(parkingRes) { status -> postValue(status.status == Status.LOADING) }
        }
    }
    val error by lazy {
        MediatorLiveData<MPError?>().apply {
            fun status(res: Resource<MplaPriceRes>) {
                // The message is parsed for every status, but it is only used for ERROR and
                // ERROR_AUTHORIZATION; a null parse or missing error field falls back to the
                // generic text.
                val jsonConv = TypeConvertors().mplaErrorFromJson(res.message)
                when(res.status) {
                    Status.LOADING -> { postValue(null) }

                    // A success without a list, such as the null success emitted before both
                    // inputs are set, leaves any earlier error in place instead of clearing it.
                    Status.SUCCESS -> when(res.data?.list != null) {
                        true -> { postValue(null) }
                        else -> {}
                    }

                    Status.ERROR, Status.ERROR_AUTHORIZATION -> {
                        postValue(MPError("Chyba",jsonConv?.error?:"Neznámá chyba"))
                    }

                    // Connection errors ignore the parsed message and always show the fixed
                    // connection text.
                    Status.ERROR_CONNECTION -> {
                        postValue(MPError("Chyba","Chyba připojení"))
                    }

                    else -> {}
                }
            }
            addSource(parkingRes) { status(it) }
        }
    }
    val mplaPaymentReq by lazy { MutableLiveData<MPLAPaymentReq>() }
    /**
     * A null request maps to AbsentLiveData, so the repository is never called without a request.
     */
    val paymentRes: LiveData<Resource<MPLAPaymentRes>> by lazy { Transformations.switchMap(mplaPaymentReq) { req ->
        when(req == null) {
            true -> AbsentLiveData.create()
            else -> MPLARepository.processMplaPayment(req)
        }
    }}
    val loadingPayment by lazy {
        MediatorLiveData<Boolean>().apply {
            addSource(paymentRes) { status -> postValue(status.status == Status.LOADING) }
        }
    }
    val errorPayment by lazy {
        MediatorLiveData<MPError?>().apply {
            fun status(status: Resource<MPLAPaymentRes>) {
                val jsonConv = TypeConvertors().mplaErrorFromJson(status.message)
                when(status.status) {
                    Status.LOADING -> { postValue(null) }
                    Status.SUCCESS -> {
                        // As with prices, a success carrying null data keeps the previous payment
                        // error shown.
                        when(status.data == null) {
                            true -> {}
                            else -> { postValue(null) }
                        }
                    }
                    Status.ERROR, Status.ERROR_AUTHORIZATION -> {
                        postValue(MPError("Chyba",jsonConv?.error?:"Neznámá chyba"))
                    }

                    Status.ERROR_CONNECTION -> { postValue(MPError("Chyba","Chyba připojení")) }

                    else -> {}
                }
            }
            addSource(paymentRes) { status -> status(status) }
        }
    }
}
