/*
 * Stream helper for cleanup code.
 */
package cz.jalmevel.et_kutils.gpx.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Closes the stream, ignoring null and any error from closing.
     */
    public static void closeSilently(final Closeable closeable) {
        // Accepts null, so callers can close in finally even when opening failed.
        if (closeable == null) return;
        try {
            // Only IOException is swallowed. Runtime exceptions from close still propagate.
            closeable.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
    }
}
