/*
 * Decides whether an error means a lost connection by walking the cause chain.
 */
package cz.jalmevel.et_kutils

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorUtils {

    /**
     * True when the throwable (or one of its causes) means the server could not be reached: no
     * connection, unknown host, refused connection or a timeout.
     */
    fun isNetworkUnavailable(throwable: Throwable?): Boolean {
        var t = throwable
        // Checks the throwable and then each cause, so an IOException wrapping a
        // SocketTimeoutException still counts.
        while (t != null) {
            when (t) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException -> return true
            }
            // A throwable that is its own cause would loop forever.
            t = if (t.cause === t) null else t.cause
        }
        // Reached when the chain ends without a network exception, and also for null input.
        return false
    }
}
