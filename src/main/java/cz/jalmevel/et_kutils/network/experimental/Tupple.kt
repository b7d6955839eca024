package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData

/**
 * Latest values of two zipped livedatas, with the livedatas they came from.
 */
data class Tupple2<A, B>(val first: A, val second: B, val liveDatas: List<LiveData<*>>)

/**
 * Latest values of three zipped livedatas, with the livedatas they came from.
 */
data class Tupple3<A, B, C>(val first: A, val second: B, val third: C, val liveDatas: List<LiveData<*>>)

/**
 * Latest values of four zipped livedatas, with the livedatas they came from.
 */
data class Tupple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D, val liveDatas: List<LiveData<*>>)
