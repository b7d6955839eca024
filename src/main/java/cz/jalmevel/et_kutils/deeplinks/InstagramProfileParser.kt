/*
 * A LinkParser mapping text to a LinkBase; InstagramProfileLink.Factory holds one.
 */
package cz.jalmevel.et_kutils.deeplinks

class InstagramProfileParser : LinkParser {

    override fun parse(text: String): LinkBase {
        TODO("not implemented")
    }
}
