/*
 * Each character is drawn uniformly and independently from 62 letters and digits by SecureRandom.
 * Length 8 gives 62^8 possible strings; length 0 gives an empty one.
 */
package cz.jalmevel.cityguide

import java.security.SecureRandom

/**
 * Random strings of letters and digits, length characters long.
 */
class RandomString(private val length: Int) {

    private val random = SecureRandom()

    fun nextString(): String {
        val chars = CharArray(length) { SYMBOLS[random.nextInt(SYMBOLS.length)] }
        return String(chars)
    }

    companion object {
        private const val SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
