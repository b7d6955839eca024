/*
 * Collects the text of an h1 to h6 element into one headers block that carries its level. parse
 * peeks at each token and appends text tokens. It stops at the matching closing tag, at the end of
 * input, or at any token that handleToken marks brk. Other tags are consumed and dropped. Factory
 * matches the six heading tags.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

internal class HeaderParser(
    override var blockParsers: List<BlockParserFactory>,
    override var tokenParser: TokenParser,
    override var firstToken: Token,
) : BlockParser {
    override fun parse(): List<Block> {
        // The level follows from firstToken's tag, e.g. h3 gives 3; the else arm gives 6, which
        // covers h6, the only other tag isMatch accepts.
        val level: Int = when (firstToken.tag) {
            Tag.h1 -> 1
            Tag.h2 -> 2
            Tag.h3 -> 3
            Tag.h4 -> 4
            Tag.h5 -> 5
            else -> 6
        }
        var text: String = ""
        do {
            val token: Token? = tokenParser.peekNext()
            if (token == null) break
            if (token.tag == Tag.text) {
                text += token.getTextValue()
                tokenParser.getNext()
            } else if (token.tag == firstToken.tag && token.isClosing) {
                tokenParser.getNext()
                break
            } else {
                val res: TokenHandlerResult = handleToken(token)
                // On brk the token is left unread, so the next block parser can start from it.
                if (res == TokenHandlerResult.brk) break
                else if (res == TokenHandlerResult.cnt) continue
                else tokenParser.getNext()
            }
        } while (true)

        text = text.trim()

        // An empty or whitespace-only header produces no block at all.
        return if (text.isNotEmpty()) {
            listOf(
                Block(type = BlockType.headers, text = text, level = level)
            )
        } else
            emptyList()
    }

    companion object Factory : BlockParserFactory {
        override fun isBuiltIn(): Boolean = true
        override fun isMatch(token: Token): Boolean = token.tag == Tag.h1
                || token.tag == Tag.h2
                || token.tag == Tag.h3
                || token.tag == Tag.h4
                || token.tag == Tag.h5
                || token.tag == Tag.h6


        override fun instantiate(
            blockParsers: List<BlockParserFactory>,
            tokenParser: TokenParser,
            firstToken: Token
        ): BlockParser {
            return HeaderParser(blockParsers, tokenParser, firstToken)
        }

    }
}
