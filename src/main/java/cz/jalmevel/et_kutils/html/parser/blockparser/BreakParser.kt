/*
 * Turns a br tag into one space block. The companion Factory matches only br tokens and builds the
 * parser from the shared factory list, token parser and first token.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

internal class BreakParser(
    override var blockParsers: List<BlockParserFactory>,
    override var tokenParser: TokenParser,
    override var firstToken: Token,
) : BlockParser {
    /**
     * Reads nothing from tokenParser and ignores firstToken's attributes, so every br gives the
     * same single space block with no text or level.
     */
    override fun parse(): List<Block> {
        return listOf(
            Block(type = BlockType.space)
        )
    }

    companion object Factory : BlockParserFactory {
        override fun isBuiltIn(): Boolean = true
        override fun isMatch(token: Token): Boolean = token.tag == Tag.br
        override fun instantiate(
            blockParsers: List<BlockParserFactory>,
            tokenParser: TokenParser,
            firstToken: Token
        ): BlockParser {
            return BreakParser(blockParsers, tokenParser, firstToken)
        }

    }
}
