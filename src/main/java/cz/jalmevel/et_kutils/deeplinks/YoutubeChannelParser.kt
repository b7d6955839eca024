/*
 * A LinkParser mapping text to a LinkBase; YoutubeChannelLink.Factory holds one.
 */
package cz.jalmevel.et_kutils.deeplinks

class YoutubeChannelParser : LinkParser {
    override fun parse(text: String): LinkBase {
        TODO("not implemented")
    }
}
