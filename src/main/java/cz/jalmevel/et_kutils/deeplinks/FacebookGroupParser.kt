/*
 * A LinkParser mapping text to a LinkBase; FacebookGroupLink.Factory holds one.
 */
package cz.jalmevel.et_kutils.deeplinks

class FacebookGroupParser : LinkParser {

    override fun parse(text: String): LinkBase {
        TODO("not implemented")
    }
}
