package cz.jalmevel.et_kutils

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Both body helpers send the value as text/plain.
 */
fun String.toPlainTextRequestBody() = RequestBody.create(MediaType.parse("text/plain"), this)
fun Long.toPlainTextRequestBody() = this.toString().toPlainTextRequestBody()
