/*
 * Keeps a cache of files in a folder named by DEFAULT_SRC_FOLDER, both in the app's assets and
 * under its files directory. Each file is stored under a name made from the md5 of its url or
 * path, so getLocalFilename ties the methods together. saveToInternalStorage writes under that
 * name. The getters look the same name up in assets first, then in internal storage. showPdf hands
 * a found PDF to a viewer, copying an asset to a temporary file first, or opens the url instead.
 */
package cz.jalmevel.et_importer.util

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView

import cz.jalmevel.et_kutils.FileUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.md5
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.gpx.Gpx

import java.io.File
import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class PreparatorUtils {

    companion object {

        /**
         * Name of the asset folder and of the folder under filesDir that hold the cached files.
         */
        val DEFAULT_SRC_FOLDER = "Caches"

        /**
         * Copies each entry the asset folder lists into destFolder under the same name,
         * overwriting any file already there. The default destination is built from the
         * srcAssetFolder passed in. A null listing copies nothing.
         */
        fun copyFromAssets(srcAssetFolder: String = DEFAULT_SRC_FOLDER, destFolder: String = appContext.filesDir.absolutePath + "/${srcAssetFolder}"){

            appContext.assets.list(srcAssetFolder)?.forEach {
                val path = "${srcAssetFolder}/${it}"
                appContext.assets.open(path)
                    .use { inStream ->
                        inStream.toFile(File(ensureDirExists(File(destFolder)), it)
                        )
                    }
            }

        }


        fun downloadFileWithDynamicUrlAsync(fileUrl: String, httpClient: OkHttpClient?): ResponseBody? {
            // Runs the call synchronously despite the name, so it must not be called on the main
            // thread; a null client or a failed answer (a missing file) gives null.
            return httpClient?.newCall(Request.Builder().url(fileUrl).build())?.execute()?.let { if (it.isSuccessful) it.body else { it.close(); null } }
        }

        /**
         * Creates any missing parent folders and returns the same File, so the call can wrap a
         * File inline.
         */
        private fun ensureDirExists(file: File) : File{
            if(!file.exists()){
                file.mkdirs()
            }
            return file
        }

        private fun getFileUriFromAssets(filenameWithExtension: String) : Uri? {
            return try {
                val fileUri = Uri.parse("file:///android_asset/${DEFAULT_SRC_FOLDER}/$filenameWithExtension")
                if(appContext.assets.list(DEFAULT_SRC_FOLDER)?.contains(filenameWithExtension) == true)
                    return fileUri
                else null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Hashes the given path or url before looking it up, unlike getFileUriFromInternalStorage,
         * which expects a name that is already hashed.
         */
        fun getLocalFileFromPath(filename: String, srcFolder: String = DEFAULT_SRC_FOLDER): File? {
            return getFileUriFromStorage(getLocalFilename(filename), "${appContext.filesDir.absolutePath}/$srcFolder")
        }

        private fun getFileUriFromInternalStorage(filename: String, srcFolder: String = DEFAULT_SRC_FOLDER): File? {
            return getFileUriFromStorage(filename, "${appContext.filesDir.absolutePath}/$srcFolder")
        }

        /**
         * Returns the file only when it exists; an exception from the check gives null.
         */
        private fun getFileUriFromStorage(filename: String, srcFolder: String) : File? {
            return try {
                val possibleFile = File(srcFolder, filename)
                if (possibleFile.exists())
                    return possibleFile
                else null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Writes under the same md5 name the getters search for, so a later
         * getLocalFileFromPath(url) finds this file; toFile closes the body's stream.
         */
        fun saveToInternalStorage(body: ResponseBody, url: String) {
            val filesDir = appContext.filesDir
            val filesPath = "${filesDir.absolutePath}/$DEFAULT_SRC_FOLDER"
            val folder = ensureDirExists(File(filesPath))
            body.byteStream().toFile(File(folder.toString() + "/" + getLocalFilename(url)))
        }

        fun load(fileUrl: String, size: Int, imageView: ImageView) {
            val filenameWithExtension = getLocalFilename(fileUrl)
            val source =  getFileUriFromAssets(filenameWithExtension)
                ?: getFileUriFromInternalStorage(filenameWithExtension)

            if(source == null) {
                val url = "${fileUrl}=s$size"
            }
        }

        // md5 of the url, followed by its extension when that is short enough
        private fun getLocalFilename(url: String): String {
            val dotExt = url.split(".").lastOrNull()?.let { ".$it" } ?: ".unknown"
            val localFileExtension = if (dotExt.length < 5) {
                dotExt
            } else ""
            return "${url.md5()}$localFileExtension"
        }

        /**
         * Returns a Bitmap decoded from the asset when the hashed name is found there, else the
         * File from internal storage, or null.
         */
        fun getImageToLoadByGlide(path: String?, folder: String = DEFAULT_SRC_FOLDER): Any? {

            if (path == null) {
                return null
            }

            var inputStream: InputStream? = null
            try {
                val filename = getLocalFilename(path)
                // A missing asset throws, and the exception is swallowed, so inputStream stays
                // null and the internal-storage lookup runs.
                inputStream = appContext.assets.open("$folder/$filename")
            } catch (e: Exception) {
            }

            return inputStream?.let {
                // If decodeStream returns null, the elvis operator also falls back to internal
                // storage.
                BitmapFactory.decodeStream(it)
            } ?: getLocalFileFromPath(path)
        }

        fun getGpxFile(path: String?, folder: String = DEFAULT_SRC_FOLDER) : Gpx? {

            if (path.isNullOrBlank()) {
                return null
            }

            var inputStream: InputStream? = null
            try {
                val filename = getLocalFilename(path)
                inputStream = appContext.assets.open("$folder/$filename")
            } catch (e: Exception) {
            }

            return inputStream?.let {
                Gpx.parseGpx(it, "assets://${path}")
            } ?: Gpx.parseGpx(getLocalFileFromPath(path))
        }

        fun getLocalFilePath(path: String, srcFolder: String = DEFAULT_SRC_FOLDER) : String?{
            var localFile: File? = getLocalFileFromPath(path)

            if (localFile == null) {
                try {
                    val filename = getLocalFilename(path)
                    val inputStream = appContext.assets.open("$srcFolder/$filename")
                    localFile = File.createTempFile(filename, "", appContext.cacheDir)
                    localFile.copyInputStreamToFile(inputStream)
                } catch (e: Exception) {
                }
            }
            return localFile?.let {
                Uri.fromFile(it).toString()
            }
        }

        /**
         * A non-blank path is tried in this order: the in-app reader when preferred, then an asset
         * copy, then the cached file. The url is used only when path is null or blank, not when
         * the file is missing.
         */
        fun showPdf(path: String?, url: String?, preferInAppReader: Boolean = false) {

            var pdf: File? = null

            var handledInApp = false

            if (!path.isNullOrBlank()) {
                if (preferInAppReader) {
                    val localPdf = getLocalFileFromPath(path, DEFAULT_SRC_FOLDER)
                    // A missing or blank local path counts as not handled, so the external-viewer
                    // branch still runs.
                    handledInApp = localPdf?.absolutePath?.takeIf { it.isNotBlank() }?.let { localPdfAbsPath ->
                        IntentUtils.showPdfInApp(
                            localPdfAbsPath,
                            path
                        )
                    } ?: false
                }

                if (!handledInApp) {

                    val filename = getLocalFilename(path)

                    var inputStream: InputStream? = null
                    try {
                        inputStream = appContext.assets.open("${DEFAULT_SRC_FOLDER}/$filename")
                    } catch (e: Exception) {
                    }

                    pdf = inputStream?.let {
                        // Strips ".pdf" from the prefix and adds it back as the suffix, so the
                        // temp file ends in .pdf after createTempFile inserts its unique part.
                        val tmpPdf = File.createTempFile(filename.replace(".pdf", ""), ".pdf", appContext.cacheDir)
                        tmpPdf.copyInputStreamToFile(inputStream)
                        tmpPdf
                    } ?: getLocalFileFromPath(path)

                    pdf?.let {
                        // The uri is passed with the app's fileprovider authority.
                        FileUtils.openLocalPdf(Uri.fromFile(it).toString(), "${appContext.packageName}.fileprovider")
                    }
                }
            } else {
                if (!url.isNullOrBlank()) {
                    IntentUtils.openPdfUrl(url)
                    startSafe(appContext, IntentUtils.openPdfUrl(url))
                }
            }

        }

    }
}
