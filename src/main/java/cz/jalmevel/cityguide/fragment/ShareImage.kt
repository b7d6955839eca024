/*
 * AsyncTask that copies a file into a shared folder of the cache in doInBackground. onPostExecute
 * then builds an ACTION_SEND intent for the resulting content URI and opens a chooser. Any
 * exception while copying or creating the URI becomes a null result.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import cz.jalmevel.cityguide.R
import java.io.File

/**
 * Shares an image file through the system chooser. The file is copied to the cache off the main
 * thread, with a .png name, and handed over through the app's FileProvider.
 */
class ShareImage(
    private val activity: Activity,
    private val file: File
) : AsyncTask<Void, Void, Uri?>() {

    override fun doInBackground(vararg params: Void?): Uri? {
        return try {
            // This cache subfolder has to be one the FileProvider's configured paths expose,
            // otherwise getUriForFile throws and null is returned.
            val dir = File(activity.cacheDir, "shared")
            dir.mkdirs()
            // Only the name changes: photo.jpg becomes shared/photo.png with the same bytes, and a
            // later share of the same name overwrites it.
            val copy = File(dir, "${file.nameWithoutExtension}.png")
            file.copyTo(copy, overwrite = true)
            FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, copy)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Nothing is shown when the copy failed or no app can receive an image.
     */
    override fun onPostExecute(uri: Uri?) {
        if (uri == null) return
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (sendIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_dialog_chooser_title)))
        }
    }

    companion object {
        /**
         * The FileProvider declared in the manifest.
         */
        private const val FILE_PROVIDER_AUTHORITY = "cz.jalmevel.et_kutils.fileprovider"
    }
}
