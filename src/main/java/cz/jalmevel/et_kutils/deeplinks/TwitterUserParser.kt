/*
 * A LinkParser mapping text to a LinkBase; TwitterUserLink.Factory holds one.
 */
package cz.jalmevel.et_kutils.deeplinks

class TwitterUserParser : LinkParser {

    override fun parse(text: String): LinkBase {
        TODO("not implemented")
    }
}
