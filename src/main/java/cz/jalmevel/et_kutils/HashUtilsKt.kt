/*
 * Exposes the HashUtils digests as String extensions; JvmName sets the class name that Java
 * callers see to HashUtilsKt.
 */
@file:JvmName("HashUtilsKt")

package cz.jalmevel.et_kutils

fun String.md5(): String = HashUtils.md5(this)
fun String.sha1(): String = HashUtils.sha1(this)
fun String.sha256(): String = HashUtils.sha256(this)
fun String.sha512(): String = HashUtils.sha512(this)
