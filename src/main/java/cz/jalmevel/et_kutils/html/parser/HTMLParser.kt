/*
 * Turns an HTML string into a flat list of Block values, optionally serialized to JSON with Moshi.
 * TokenExtractor tokenizes the text, and the tokens then sit in one TokenParser queue that both
 * the main loop and each matched block parser consume from, so a parser can take every token up to
 * its element's end. The resulting list passes through BaseUrlTransformer only when a base URL is
 * given, and always through ParagraphSquasher last.
 */
package cz.jalmevel.et_kutils.html.parser

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.et_kutils.html.parser.blockparser.BlockParserFactory
import cz.jalmevel.et_kutils.html.parser.transform.BaseUrlTransformer
import cz.jalmevel.et_kutils.html.parser.transform.ParagraphSquasher

class HTMLParser(var customParsers: List<BlockParserFactory> = emptyList()) {

    val protocolPrefix = "^[a-zA-Z0-9]+:"

    fun parseToString(html: String, baseUrl: String? = null): String {
        val blocks = parseHtml(html, baseUrl)
        // A new Moshi instance and adapter are built on every call, with KotlinJsonAdapterFactory
        // serializing Kotlin classes by reflection.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val types = Types.newParameterizedType(List::class.java, Block::class.java)
        val adapter: JsonAdapter<List<Block>> = moshi.adapter(types)
        return adapter.toJson(blocks)
    }

    fun parseHtml(html: String, baseUrl: String? = null): List<Block> {
        val tokenExtractor = TokenExtractor(html)
        val tokens = tokenExtractor.parse()
        return this.parseTokens(tokens, baseUrl)
    }

    fun parseTokens(tokens: List<Token>, baseUrl: String?): List<Block> {
        var blocks = mutableListOf<Block>()

        // The first factory whose isMatch accepts a token wins, so built-in parsers take
        // precedence over custom ones that match the same token.
        val blockParsers = BlockParserFactory.parsers + customParsers
        val tokenParser =  TokenParser(tokens.toMutableList())

        while (!tokenParser.isEmpty()) {
            val token = tokenParser.getNext() ?: break

            // Elements are not always closed consistently, so a stray closing tag is just skipped
            if (token.isClosing) {
                continue
            }

            var wasHandled = false
            for (parser in blockParsers) {
                if (parser.isMatch(token)) {
                    // The instance shares tokenParser, so any tokens it consumes are already gone
                    // when this loop continues.
                    val instance = parser.instantiate(blockParsers, tokenParser, token)
                    blocks.addAll(instance.parse())
                    wasHandled = true
                    break
                }
            }

            if (wasHandled) {
                continue
            }

            // Unmatched head, script and style openings drop every token through their own closing
            // tag, or the rest of the queue if none follows; other unmatched tokens are discarded.
            if (token.tag.isSkipContentTag()) {
                tokenParser.skipUntil(token.tag, true)
            }
        }

        if(baseUrl != null) {
            blocks = BaseUrlTransformer.addBaseUrls(blocks, baseUrl).toMutableList()
        }

        return ParagraphSquasher.squashParagraphs(blocks)
    }
}
