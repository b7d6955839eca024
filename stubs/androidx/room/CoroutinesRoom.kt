/*
 * Stand-in for room-ktx's CoroutinesRoom (room-ktx is not served here), which the served Chucker's
 * generated DAOs call at run time: runs the query off the calling thread, in a transaction when asked.
 */
package androidx.room

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable

class CoroutinesRoom private constructor() {
    companion object {
        /**
         * Uses Dispatchers.IO, not the database's executors that room-ktx uses.
         */
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R =
            withContext(Dispatchers.IO) { if (inTransaction) db.runInTransaction(callable) else callable.call() }
    }
}
