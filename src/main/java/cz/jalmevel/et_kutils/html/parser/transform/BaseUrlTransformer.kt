/*
 * Turns relative links in parsed blocks into absolute ones. addBaseUrls walks a block tree, makes
 * the base end in a slash, and rewrites each block's url and src through addBaseUrl. addBaseUrl
 * leaves any text that already starts with a scheme as it is.
 */
package cz.jalmevel.et_kutils.html.parser.transform

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.utils.HtmlParserUtils

class BaseUrlTransformer {

    companion object {

        val protocolPrefix = "^[a-zA-Z0-9]+://"

        private val schemePrefix = "^[a-zA-Z][a-zA-Z0-9+.-]*:"

        fun addBaseUrl(text: String, baseUrl: String) : String {
            if (HtmlParserUtils.getMatches(text, protocolPrefix).isEmpty() && HtmlParserUtils.getMatches(text, schemePrefix).isEmpty()) {
                val hostStart = baseUrl.indexOf("://").let { if (it < 0) 0 else it + 3 }
                if (text.startsWith("//"))
                    return baseUrl.substring(0, hostStart).removeSuffix("//") + text
                if (text.startsWith("/")) {
                    val pathStart = baseUrl.indexOf('/', hostStart)
                    return (if (pathStart < 0) baseUrl else baseUrl.substring(0, pathStart)) + text
                }
                return baseUrl + text
            }

            return text
        }

        fun addBaseUrls(blocks: MutableList<Block>, baseUrl: String) : MutableList<Block> {
            // Blocks are changed in place and the same objects go into the returned list. Children
            // are resolved against the base that already ends in a slash.
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            val res = mutableListOf<Block>()
            for (block in blocks) {
                if (block.url != null)
                    block.url = addBaseUrl(block.url!!, url)
                if (block.src != null)
                    block.src = addBaseUrl(block.src!!, url)
                if (block.blocks != null)
                    block.blocks = addBaseUrls(block.blocks!!, url)
                res.add(block)
            }
            return res
        }
    }

}
