/*
 * Emits a pair on each change of either source, matching it with the other's current value, which
 * may be null.
 */
package cz.jalmevel.et_kutils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class DoubleTrigger<A, B>(
    a: LiveData<A>,
    b: LiveData<B>
) : MediatorLiveData<Pair<A?, B?>>() {
    init {
        addSource(a) { value = it to b.value }
        addSource(b) { value = a.value to it }
    }
}
