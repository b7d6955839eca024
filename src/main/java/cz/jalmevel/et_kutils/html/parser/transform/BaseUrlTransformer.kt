package cz.jalmevel.et_kutils.html.parser.transform

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.utils.HtmlParserUtils

class BaseUrlTransformer {

    companion object {

        val protocolPrefix = "^[a-zA-Z0-9]+://"

        fun addBaseUrl(text: String, baseUrl: String) : String {
            if (HtmlParserUtils.getMatches(text, protocolPrefix).isEmpty())
                return baseUrl + text

            return text
        }

        fun addBaseUrls(blocks: MutableList<Block>, baseUrl: String) : MutableList<Block> {
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            val res = mutableListOf<Block>()
            for (block in blocks) {
                if (block.url != null)
                    block.url = addBaseUrl(block.url!!, url)
                if (block.src != null)
                    block.src = addBaseUrl(block.src!!, url)
                if (block.blocks != null)
                    // Nested blocks are rewritten recursively with the already slash-terminated
                    // base.
                    block.blocks = addBaseUrls(block.blocks!!, url)
                res.add(block)
            }
            return res
        }
    }

}
