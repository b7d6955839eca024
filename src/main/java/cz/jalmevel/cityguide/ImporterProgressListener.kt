/*
 * Turns download byte counts into a splash-screen status such as 25% (size/size); the text is
 * built on the calling thread and set on the UI thread.
 */
package cz.jalmevel.cityguide

import android.widget.TextView

import cz.jalmevel.et_kutils.appContext

import pl.gumyns.retrofit_progress.ProgressListener

class ImporterProgressListener(private val activity: MainActivity) : ProgressListener {
    override fun update(bytesRead: Long, contentLength: Long) {
        // For 512 of 2048 bytes this is 0.25, shown as 25%.
        val progress = bytesRead.toDouble() / contentLength
        val progressStr = "${(progress * 100).toInt()}% (${activity.getFileSize(
                bytesRead
        )}/${activity.getFileSize(contentLength)})"

        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.textSplash).text = "${appContext.getString(
                    R.string.splash_updating
            )} $progressStr"
        }
    }
}
