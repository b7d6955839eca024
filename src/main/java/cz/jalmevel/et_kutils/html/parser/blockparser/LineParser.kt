/*
 * Turns an hr tag into one horizontalLine block without reading any more tokens. Factory matches
 * only hr and builds the parser from the shared factory list, token parser and first token.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

internal class LineParser(
    override var blockParsers: List<BlockParserFactory>,
    override var tokenParser: TokenParser,
    override var firstToken: Token,
) : BlockParser {
    /**
     * firstToken is never inspected, so attributes on the hr have no effect on the output.
     */
    override fun parse(): List<Block> {
        return listOf(
            Block(type = BlockType.horizontalLine)
        )
    }
    companion object Factory : BlockParserFactory {
        override fun isBuiltIn(): Boolean = true
        override fun isMatch(token: Token): Boolean = token.tag == Tag.hr

        override fun instantiate(
            blockParsers: List<BlockParserFactory>,
            tokenParser: TokenParser,
            firstToken: Token
        ): BlockParser {
            return LineParser(blockParsers, tokenParser, firstToken)
        }
    }
}
