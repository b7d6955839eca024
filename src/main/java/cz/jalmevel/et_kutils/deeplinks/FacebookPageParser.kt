/*
 * A LinkParser mapping text to a LinkBase; FacebookPageLink.Factory holds one.
 */
package cz.jalmevel.et_kutils.deeplinks

class FacebookPageParser : LinkParser {

    override fun parse(text: String): LinkBase {
        TODO("not implemented")
    }
}
