/*
 * Gathers a run of inline tokens (text, bold, anchor, italic, sup, sub) into the text of one
 * paragraph block. parse appends each token's getTextValue to a string until a closing paragraph,
 * an image or a handler break stops it. It returns that block only if some text token held
 * non-blank text, otherwise an empty list.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

class TextParser(blockParsers: List<BlockParserFactory>, tokenParser: TokenParser, firstToken: Token): BlockParser {

    override var blockParsers: List<BlockParserFactory> = blockParsers
        set(value) { field = value }
    override var tokenParser: TokenParser = tokenParser
    override var firstToken: Token = firstToken

    companion object Factory: BlockParserFactory {
        override fun isMatch(token: Token): Boolean {
            return token.tag == Tag.paragraph || allowedTags.contains(token.tag)
        }

        override fun isBuiltIn(): Boolean {
            return true
        }

        override fun instantiate(blockParsers: List<BlockParserFactory>, tokenParser: TokenParser, firstToken: Token): BlockParser {
            return TextParser(blockParsers, tokenParser, firstToken)
        }

        val allowedTags: List<Tag>
            get() = listOf(Tag.bold, Tag.anchor, Tag.italic, Tag.sup, Tag.sub, Tag.text)
    }

    override fun parse(): List<Block> {
        var value = ""
        // An opening paragraph token adds nothing; any other first token adds its text value.
        if (firstToken.tag != Tag.paragraph) {
            value = firstToken.getTextValue()
        }

        var hasText = firstToken.tag == Tag.text && value.trim().isNotEmpty()

        var hasOpenHref: String? = null

        while (true) {
            val currToken = tokenParser.peekNext() ?: break

            if (allowedTags.contains(currToken.tag)) {
                value += currToken.getTextValue()
                tokenParser.getNext()

                if (currToken.tag == Tag.text) {
                    // This checks the whole accumulated value, not just this token, so a blank
                    // text token after non-blank tag text still sets hasText.
                    if (value.trim().isNotEmpty()) {
                        hasText = true
                    }
                }

                // Holds the href of the anchor last opened; a closing anchor or one without href
                // clears it.
                if (currToken.tag == Tag.anchor) {
                    val href = currToken.attributes["href"]
                    if (currToken.isClosing || href == null) {
                        hasOpenHref = null
                        continue
                    }

                    hasOpenHref = href
                }

                continue
            }

            if (currToken.tag == Tag.paragraph && currToken.isClosing) {
                tokenParser.getNext()
                break
            } else {
                if (currToken.tag == Tag.image) {
                    // hacky -> an image may be wrapped in an anchor, so the href of the anchor
                    // needs to be assigned to the image token
                    if (hasOpenHref != null) {
                        val imgToken = tokenParser.getNext()

                        if (imgToken != null) {
                            imgToken.attributes["href"] = hasOpenHref
                            tokenParser.returnToken(imgToken)
                        }
                    }

                    // The image token is not consumed, so the paragraph ends and the image is left
                    // in the stream.
                    break
                }

                val res = handleToken(this, currToken)

                // Unlike in TableParser, brk stops the paragraph without consuming the token; cnt
                // goes on without consuming, and any other result consumes it.
                if (res == TokenHandlerResult.brk) {
                    break
                }

                if (res == TokenHandlerResult.cnt) {
                    continue
                }
                tokenParser.getNext()
            }
        }

        value = value.trim()
        // With no text token, as in <p><b></b></p>, hasText stays false and an empty list is
        // returned.
        if (value.isNotEmpty() && hasText) {
            return listOf(Block(BlockType.paragraph, text = value))
        }

        return emptyList()
    }
}
