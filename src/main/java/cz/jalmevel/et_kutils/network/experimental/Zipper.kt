package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Zip livedatas
 */
object Zipper {

    /**
     * return livedata combining the latest values of the livedatas
     * the zipped value is propagated once all of the sources hold a non-null value
     * after the first zipped emission, any of the sources emitting triggers a new emission
     */
    fun <AA, BB> zip(ld1: LiveData<AA>, ld2: LiveData<BB>): LiveData<Tupple2<AA, BB>> {
        // The mediator only observes its sources while it is itself active, so nothing is zipped
        // until it has an active observer.
        val data: MediatorLiveData<Tupple2<AA, BB>> = MediatorLiveData()
        // Null means "not yet received"; a source emitting null resets its slot and blocks
        // emissions until it emits a non-null value again.
        var lastA: AA? = null
        var lastB: BB? = null
        fun update() {
            // Copied into locals so the null checks smart-cast; captured vars cannot be
            // smart-cast.
            val localLastA = lastA
            val localLastB = lastB
            if (localLastA != null && localLastB != null) {
                // The source list travels with the values, so the tuple can refer back to the
                // livedatas it was built from.
                data.value = Tupple2(localLastA, localLastB, listOf(ld1, ld2))
            }
        }
        // addSource throws if the same source is added with a different observer, so passing one
        // livedata twice fails here.
        data.addSource(ld1, {
            lastA = it
            update()
        })
        data.addSource(ld2, {
            lastB = it
            update()
        })
        return data
    }

    /**
     * return livedata combining the latest values of the livedatas
     * the zipped value is propagated once all of the sources hold a non-null value
     * after the first zipped emission, any of the sources emitting triggers a new emission
     */
    fun <AA, BB, CC> zip(ld1: LiveData<AA>, ld2: LiveData<BB>, ld3: LiveData<CC>): LiveData<Tupple3<AA, BB, CC>> {
        val data: MediatorLiveData<Tupple3<AA, BB, CC>> = MediatorLiveData()
        var lastA: AA? = null
        var lastB: BB? = null
        var lastC: CC? = null
        fun update() {
            val localLastA = lastA
            val localLastB = lastB
            val localLastC = lastC
            if (localLastA != null && localLastB != null && localLastC != null) {
                data.value = Tupple3(localLastA, localLastB, localLastC, listOf(ld1, ld2, ld3))
            }
        }
        // Each callback updates only its own slot, then emits the full set of latest values.
        data.addSource(ld1, {
            lastA = it
            update()
        })
        data.addSource(ld2, {
            lastB = it
            update()
        })
        data.addSource(ld3, {
            lastC = it
            update()
        })
        return data
    }

    /**
     * return livedata combining the latest values of the livedatas
     * the zipped value is propagated once all of the sources hold a non-null value
     * after the first zipped emission, any of the sources emitting triggers a new emission
     */
    fun <AA, BB, CC, DD> zip(ld1: LiveData<AA>, ld2: LiveData<BB>, ld3: LiveData<CC>, ld4: LiveData<DD>): MediatorLiveData<Tupple4<AA, BB, CC, DD>> {
        // Unlike the smaller overloads, this one returns the MediatorLiveData type itself.
        val data: MediatorLiveData<Tupple4<AA, BB, CC, DD>> = MediatorLiveData()
        var lastA: AA? = null
        var lastB: BB? = null
        var lastC: CC? = null
        var lastD: DD? = null
        fun update() {
            val localLastA = lastA
            val localLastB = lastB
            val localLastC = lastC
            val localLastD = lastD
            if (localLastA != null && localLastB != null && localLastC != null && localLastD != null) {
                data.value = Tupple4(localLastA, localLastB, localLastC, localLastD, listOf(ld1, ld2, ld3, ld4))
            }
        }
        data.addSource(ld1, {
            lastA = it
            update()
        })
        data.addSource(ld2, {
            lastB = it
            update()
        })
        data.addSource(ld3, {
            lastC = it
            update()
        })
        data.addSource(ld4, {
            lastD = it
            update()
        })
        return data
    }

}
