/*
 * Maps each storage location to the path string ImageOptions writes into. CUSTOM yields null
 * because its path comes from PhotoProperties. INTERNAL ensures a camera_picker folder exists in
 * the app data directory.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.content.Context
import android.os.Environment
import java.io.File

enum class Location {
    CASH,
    EXTERNAL,
    INTERNAL,
    CUSTOM;
    fun getPath(context: Context): String? {

        var path: String? = null
        when (this) {
            CASH -> {
                path = context.cacheDir.absolutePath
            }

            EXTERNAL -> {
                path = Environment.DIRECTORY_PICTURES
            }

            INTERNAL -> {
                val externalStorageDirectory = File(context.applicationInfo.dataDir + "/camera_picker")
                // `mkdir` creates only that last folder; its result is ignored, and an existing
                // folder is reused.
                externalStorageDirectory.mkdir()
                path = externalStorageDirectory.absolutePath
            }
            else -> {
            }
        }
        return path
    }
}
