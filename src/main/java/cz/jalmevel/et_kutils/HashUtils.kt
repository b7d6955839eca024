/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and returns lowercase hex.
 */
package cz.jalmevel.et_kutils

import java.security.MessageDigest

class HashUtils {
    companion object {
        fun sha512(input: String) = hashString("SHA-512", input)
        fun sha256(input: String) = hashString("SHA-256", input)
        fun sha1(input: String) = hashString("SHA-1", input)
        fun md5(input: String) = hashString("MD5", input)

        fun hashString(type: String, value: String): String {
            val digested = MessageDigest
                .getInstance(type)
                .digest(value.toByteArray())
            // Each byte becomes two hex digits, so a byte of -1 gives ff and a SHA-256 digest of
            // 32 bytes gives 64 characters.
            return digested.joinToString("") {
                "%02x".format(it)
            }
        }
    }
}
