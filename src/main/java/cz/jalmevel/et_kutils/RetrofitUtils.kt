/*
 * Wraps a String, or a Long as its decimal text, in an OkHttp request body with the text/plain
 * media type.
 */
package cz.jalmevel.et_kutils

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

fun String.toPlainTextRequestBody() = toRequestBody("text/plain".toMediaTypeOrNull())
fun Long.toPlainTextRequestBody() = this.toString().toPlainTextRequestBody()
