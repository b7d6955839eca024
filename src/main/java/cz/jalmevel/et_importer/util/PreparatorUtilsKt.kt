/*
 * Helpers that copy a stream into a file. Both close the input stream and the output stream, and
 * replace any existing content of the file.
 */
@file:JvmName("PreparatorUtilsKt")

package cz.jalmevel.et_importer.util

import java.io.File
import java.io.InputStream

fun InputStream.toFile(file: File) {
    use { input ->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}

fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
