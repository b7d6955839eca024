// A working replacement for retrofit_progress's ProgressListener (pl.gumyns retrofit-progress).
// Written here because that library is not served on Maven Central here.
package pl.gumyns.retrofit_progress

/**
 * Told how much of a response body has been read so far. Called on the thread that reads the
 * body, not the main thread.
 */
interface ProgressListener {
    /**
     * [contentLength] is -1 when the server does not send the length.
     */
    fun update(bytesRead: Long, contentLength: Long)
}
