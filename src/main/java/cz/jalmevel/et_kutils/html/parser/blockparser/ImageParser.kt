/*
 * Maps an image tag to one image block built from its attributes, and reads no further tokens.
 * parseImage does the mapping, and Factory matches Tag.image tokens.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

internal class ImageParser(
    override var blockParsers: List<BlockParserFactory>,
    override var tokenParser: TokenParser,
    override var firstToken: Token,
) : BlockParser {
    override fun parse(): List<Block> {
        val block: Block? = parseImage(firstToken)
        return if (block != null)
            listOf(block)
        else emptyList()
    }

    /**
     * Returns null when src is missing, and parse then yields an empty list. alt and href are
     * optional and may be null in the block.
     */
    fun parseImage(token: Token): Block? {
        val src = token.attributes["src"]
        if (src != null) {
            val alt = token.attributes["alt"]
            // The link comes from the image token's own href attribute, not from an enclosing tag.
            val url = token.attributes["href"]
            return Block(
                type = BlockType.image,
                text = alt,
                src = src,
                url = url
            )
        }
        return null
    }

    companion object Factory : BlockParserFactory {
        override fun isBuiltIn(): Boolean = true
        override fun isMatch(token: Token): Boolean = token.tag == Tag.image
        override fun instantiate(
            blockParsers: List<BlockParserFactory>,
            tokenParser: TokenParser,
            firstToken: Token
        ): BlockParser {
            return ImageParser(blockParsers, tokenParser, firstToken)
        }

    }

}
