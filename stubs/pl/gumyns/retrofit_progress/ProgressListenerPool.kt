// A working replacement for retrofit_progress's ProgressListenerPool (pl.gumyns retrofit-progress).
// Written here because that library is not served on Maven Central here.
package pl.gumyns.retrofit_progress

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the listeners of calls in flight under an id. The converter factory puts a call's listener
 * in and sends the id as a header; the interceptor takes it out again by that id.
 */
class ProgressListenerPool {
    private val listeners = ConcurrentHashMap<String, ProgressListener>()
    private val nextId = AtomicLong()

    /** Stores [listener] and returns its id. */
    fun add(listener: ProgressListener): String {
        val id = nextId.incrementAndGet().toString()
        listeners[id] = listener
        return id
    }

    /** Removes and returns the listener stored under [id], if any. */
    fun remove(id: String): ProgressListener? = listeners.remove(id)
}
