/*
 * Adds String extensions that AES-encrypt text (CBC, PKCS5 padding) to Base64 and turn that Base64
 * back into text, so the two invert each other only when given the same key string. Both take key
 * and IV from the same UTF-8 bytes of the key, and they log any failure and return null instead of
 * throwing.
 */
package cz.jalmevel.cityguide.utils

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun String.cipherEncrypt(encryptionKey: String): String? {
    return try {
        val key     = SecretKeySpec(encryptionKey.toByteArray(Charsets.UTF_8), "AES")
        // Because the IV reuses the key bytes, the key must be exactly 16 UTF-8 bytes; any other
        // length makes init throw, and the call returns null.
        val ivSpec  = IvParameterSpec(encryptionKey.toByteArray(Charsets.UTF_8))
        val cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        val encrypted = cipher.doFinal(this.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(encrypted, Base64.DEFAULT)
    } catch (e: Exception) {
        e.message?.let { Log.e("encryptor", it) }
        null
    }
}

fun String.cipherDecrypt(encryptionKey: String): String? {
    return try {
        val key     = SecretKeySpec(encryptionKey.toByteArray(Charsets.UTF_8), "AES")
        val ivSpec  = IvParameterSpec(encryptionKey.toByteArray(Charsets.UTF_8))
        val cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        val decodedValue  = Base64.decode(this, Base64.DEFAULT)
        val decryptedString = String(cipher.doFinal(decodedValue), Charsets.UTF_8)
        decryptedString
    } catch (e: Exception) {
        e.message?.let { Log.e("decryptor", it) }
        null
    }
}
