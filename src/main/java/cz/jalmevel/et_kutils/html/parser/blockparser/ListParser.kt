/*
 * Turns an ol, a ul or a bare li run into a flat sequence: a start marker, one listItem block per
 * non-empty item, and an end marker. parse walks the tokens with peekNext and adds text to
 * listItemText while insideListItem is set. checkAddListItem moves that text into res at each li
 * boundary and at the end. The three fields hold state for one call and are reset by clear, so
 * parse must call clear first.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

internal class ListParser(
    override var blockParsers: List<BlockParserFactory>,
    override var tokenParser: TokenParser,
    override var firstToken: Token,
) : BlockParser {
    var insideListItem: Boolean = false
    var res: MutableList<Block> = mutableListOf()
    var listItemText: String = ""

    fun clear() {
        res = mutableListOf()
        insideListItem = false
        listItemText = ""
    }

    /**
     * Trims first, so whitespace-only item text is dropped. Text outside an item never reaches
     * res, because the insideListItem check guards the add.
     */
    fun checkAddListItem() {
        listItemText = listItemText.trim()
        if (insideListItem && listItemText.isNotEmpty()) {
            res.add(
                Block(type = BlockType.listItem, text = listItemText)
            )
            listItemText = ""
        }
    }

    override fun parse(): List<Block> {
        clear()
        // A list that starts with a bare li gets unordered markers, since only Tag.orderedList
        // selects the ordered ones.
        val type: BlockType = if (firstToken.tag == Tag.orderedList)
            BlockType.orderedListStart
        else
            BlockType.unorderedListStart

        res.add(
            Block(type = type)
        )
        // a list that begins with a bare item: read that item again in the loop below
        if (firstToken.tag == Tag.listItem)
            tokenParser.returnToken(firstToken)
        do {
            val token: Token? = tokenParser.peekNext()
            if (token == null) break
            if (token.tag == Tag.listItem) {
                checkAddListItem()
                // A closing li ends the item, so text between /li and the next li is ignored.
                insideListItem = !token.isClosing
                listItemText = ""
                tokenParser.getNext()
            } else if (token.tag == Tag.paragraph && insideListItem) {
                tokenParser.getNext()
            } else if (TextParser.allowedTags.contains(token.tag)) {
                if (insideListItem) {
                    listItemText += token.getTextValue()
                }
                tokenParser.getNext()
            } else if ((token.tag == Tag.orderedList || token.tag == Tag.unorderedList) && token.isClosing) {
                tokenParser.getNext()
                break
            } else {
                val handled: TokenHandlerResult = handleToken(token)
                // An opening block-start tag ends the list with the token still unread; the
                // pending item is still added below.
                if (handled == TokenHandlerResult.brk) break
                else if (handled == TokenHandlerResult.cnt) continue
                else tokenParser.getNext()
            }
        } while (true)
        checkAddListItem()
        res.add(
            Block(
                type = if (type == BlockType.orderedListStart)
                    BlockType.orderedListEnd
                else BlockType.unorderedListEnd
            )
        )

        // only the start and end markers: the list has no items
        if(res.size==2)
            res = mutableListOf()
        return res
    }


    companion object Factory : BlockParserFactory {
        override fun isBuiltIn(): Boolean = true
        override fun isMatch(token: Token): Boolean = token.tag == Tag.unorderedList
                || token.tag == Tag.orderedList || token.tag == Tag.listItem

        override fun instantiate(
            blockParsers: List<BlockParserFactory>,
            tokenParser: TokenParser,
            firstToken: Token
        ): BlockParser {
            return ListParser(blockParsers, tokenParser, firstToken)
        }
    }
}
