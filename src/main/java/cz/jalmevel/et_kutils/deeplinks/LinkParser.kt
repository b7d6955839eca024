/*
 * Turns text into a link that can then be opened.
 */
package cz.jalmevel.et_kutils.deeplinks

/**
 * Makes a [LinkBase] from text such as a URL.
 */
interface LinkParser {
    fun parse(text: String): LinkBase
}
