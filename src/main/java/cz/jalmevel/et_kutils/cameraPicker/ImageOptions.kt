/*
 * Shrinks a bitmap to fit the configured maximum size and writes it, compressed, to the storage
 * location taken from PhotoProperties, returning the URI of the result. The constructor resolves
 * the target path once: from `Location.getPath`, or from `customPath` for CUSTOM. It throws when
 * the max dimensions or the custom path are missing. `savePicture` builds a timestamped file name,
 * opens a stream (a plain file, or a MediaStore entry for EXTERNAL), then resizes and compresses
 * into it. Compression errors are reported to the user with a toast and a dialog rather than
 * thrown.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import cz.jalmevel.et_kutils.showOkDialog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.roundToInt

class ImageOptions(photoProperties: PhotoProperties, val myContext:Context) {

    /**
     * Both limits are required; a null value from PhotoProperties makes construction throw.
     */
    var maxHeight: Int = photoProperties.maxHeight ?: throw Exception("Nezadaná výška!")
    var maxWidth: Int = photoProperties.maxWidth ?: throw Exception("Nezadaná šířka!")
    var quality: Int = photoProperties.quality
    private val fileName: String = photoProperties.name
    private val format: Bitmap.CompressFormat = photoProperties.format
    private val location: Location = photoProperties.location
    /**
     * For EXTERNAL this is a relative directory name used as the MediaStore relative path; for the
     * other locations it is a directory on disk.
     */
    var path: String? = null

    init {
        if (location != Location.CUSTOM) {
            path = photoProperties.location.getPath(myContext)
        } else {
            path = photoProperties.customPath ?: throw Exception("Nezadaná cesta!")
        }
    }

    /**
     * compress and resize bitmap
     */

    fun savePicture(bitmap: Bitmap): Uri?  {
        var extension: String = ""
        var uri: Uri? = null

        // The extension is a dot plus the enum name, for example ".JPEG" or ".PNG". Formats other
        // than JPEG, PNG and WEBP leave the extension empty.
        when (format) {
            Bitmap.CompressFormat.JPEG -> {
                extension = ".${format.name}"
            }
            Bitmap.CompressFormat.PNG -> {
                extension = ".${format.name}"
            }
            else -> {
                if (format == Bitmap.CompressFormat.WEBP) {
                    extension = ".${format.name}"
                }
            }
        }

        // For example, name "img", a clock value of 123456 and PNG give "img123456.PNG".
        val finalFileName = "${fileName}${System.currentTimeMillis()}${extension}"

        var fos: OutputStream? = null

        when (location) {
            // File-backed locations open a FileOutputStream before the try block below, so a
            // missing directory throws out of `savePicture`.
            Location.CASH -> {
                val image = File(path, finalFileName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }

            // A MediaStore row is inserted with the display name, relative path and a MIME type
            // derived from the extension, for example ".JPEG" becomes "image/jpeg". A failed
            // insert or open is rethrown wrapped and propagates to the caller.
            Location.EXTERNAL -> {
                val resolver = myContext.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/${extension.removePrefix(".").lowercase()}")
                }
                try {
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    fos = resolver.openOutputStream(uri!!)!!
                } catch (e: Exception) {
                    throw Exception(e)
                }
            }

            Location.INTERNAL -> {
                val image = File(path, finalFileName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }

            Location.CUSTOM -> {
                val image = File(path, finalFileName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }
        }

        // On a compression failure the error is shown, and the URI prepared above is still
        // returned.
        try {
            val resizedBitmap = resizeBitmap(bitmap)
            resizedBitmap.compress(format, quality, fos)
            fos?.close()
        } catch (e: Exception) {
            Toast.makeText(myContext, e.toString(), Toast.LENGTH_SHORT).show()
            myContext.showOkDialog(
                "Error",
                e.toString()
            )
        }
        return uri
    }

    /**
     * resize bitmap
     */

    fun resizeBitmap(bitmap: Bitmap): Bitmap {
        // Scales so the longer side equals its own limit, or less where the shorter side would
        // pass its limit, and keeps the aspect ratio. For example, 4000x3000 with maxWidth 1920
        // becomes 1920x1440.
        val myHeight = bitmap.height
        val myWidth = bitmap.width
        when {
            // Resizing happens only when either side is over its limit; otherwise a bitmap of the
            // same size is returned.
            myHeight > maxHeight || myWidth > maxWidth -> {
                return when {
                    myHeight > myWidth -> {
                        val ratio = myHeight.toFloat() / myWidth.toFloat()
                        // Worked example: a bitmap 1000 wide and 3000 tall, with maxHeight 1920
                        // and maxWidth 500, gives ratio 3. The new height is min(1920, 1500) =
                        // 1500, and the new width is 500.
                        val newHeight = minOf(maxHeight.toFloat(), maxWidth * ratio)
                        val newWidth = newHeight / ratio
                        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth.roundToInt(), newHeight.roundToInt(), false)
                        resizedBitmap
                    }
                    else -> {
                        val ratio = myWidth.toFloat() / myHeight.toFloat()
                        val newWidth = minOf(maxWidth.toFloat(), maxHeight * ratio)
                        val newHeight = newWidth / ratio
                        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth.roundToInt(), newHeight.roundToInt(), false)
                        resizedBitmap
                    }
                }
            }
            else -> return Bitmap.createScaledBitmap(bitmap, myWidth, myHeight, false)
        }

    }
    /**
     * resize bitmap END
     */
}
