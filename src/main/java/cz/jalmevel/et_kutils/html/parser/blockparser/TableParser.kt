/*
 * Turns the token stream of an HTML table into a flat list of blocks: tableStart, then
 * rowStart/rowEnd pairs around tableHeader or tableCell blocks, then tableEnd. parse peeks and
 * consumes tokens from the shared TokenParser, and the mutable fields track whether a row and a
 * cell are open. Tokens inside a cell are buffered, and checkAddCell parses them into the cell's
 * content when the cell closes. For example, <table><tr><td width="40">Hi</td></tr></table> yields
 * tableStart, rowStart, tableCell of width 40, rowEnd, tableEnd.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.parser.Tag
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

class TableParser(blockParsers: List<BlockParserFactory>, tokenParser: TokenParser, firstToken: Token): BlockParser {

    companion object Factory: BlockParserFactory {
        override fun isMatch(token: Token): Boolean {
            return token.tag == Tag.table || token.tag == Tag.tr
        }

        override fun isBuiltIn(): Boolean {
            return true
        }

        override fun instantiate(blockParsers: List<BlockParserFactory>, tokenParser: TokenParser, firstToken: Token): BlockParser {
            return TableParser(blockParsers, tokenParser, firstToken)
        }

        // block types that are kept inside a table cell
        val allowedCellBlocks: List<BlockType>
            get() = listOf(
                BlockType.paragraph, // paragraph
                BlockType.headers, // headers
                BlockType.image, // image
                BlockType.space, // space
                BlockType.horizontalLine,
                BlockType.unorderedListStart,
                BlockType.orderedListStart,
                BlockType.unorderedListEnd,
                BlockType.orderedListEnd,
                BlockType.listItem,
                BlockType.custom
            )
    }

    override var blockParsers: List<BlockParserFactory> = blockParsers
        set(value) { field = value }
    override var tokenParser: TokenParser = tokenParser
    override var firstToken: Token = firstToken

    var res: MutableList<Block> = mutableListOf()
    var insideRow = false
    var insideCell = false
    var cellWidth: Int? = null
    var isHeader = false
    /**
     * True once rowStart has been written for the current row; the first cell writes it, so a tr
     * with no cells writes no rowStart.
     */
    var hasStartedRow = false
    var cellTokens: MutableList<Token> = mutableListOf()

    /**
     * Called at the start of parse, so one instance can be parsed again with fresh state.
     */
    fun clear() {
        res = mutableListOf()
        insideRow = false
        insideCell = false
        cellWidth = null
        isHeader = false
        hasStartedRow = false
        cellTokens = mutableListOf()
    }

    /**
     * Does nothing unless a cell is open, so it can be called at every row or cell boundary and at
     * the end of the table.
     */
    fun checkAddCell() {
        if (insideCell) {
            if (insideRow && !hasStartedRow) {
                res.add(Block(BlockType.rowStart))
                hasStartedRow = true
            }

            // Only factories whose isBuiltIn is false are passed, so this parser and TextParser
            // are not used on cell content.
            val hi = HTMLParser(blockParsers.filter { !it.isBuiltIn() })
            val content = hi.parseTokens(cellTokens, null)
                .filter {
                    allowedCellBlocks.contains(it.type)
                }

            res.add(Block(
                if (isHeader) {
                    BlockType.tableHeader
                } else {
                    BlockType.tableCell
                },
                width = cellWidth,
                content = content
            ))

            cellTokens = mutableListOf()
            isHeader = false
            insideCell = false
        }
    }

    override fun parse(): MutableList<Block> {
        clear()
        res.add(Block(BlockType.tableStart))

        // A table begun by a bare tr puts that token back so the loop treats it as the first row;
        // an opening table token is not returned and so is skipped.
        if (firstToken.tag == Tag.tr) {
            tokenParser.returnToken(firstToken)
        }

        while (true) {
            val currToken = tokenParser.peekNext() ?: break

            // Any table tag ends this table, but only a closing one is consumed, so an opening
            // table stays in the stream.
            if (currToken.tag == Tag.table) {
                if (currToken.isClosing) {
                    tokenParser.getNext()
                }

                break
            }

            if (currToken.tag == Tag.tr || currToken.tag == Tag.td || currToken.tag == Tag.th) {
                checkAddCell()

                // A tr tag, opening or closing, ends a row that has written rowStart; the call
                // above has already written its last cell.
                if (insideRow && currToken.tag == Tag.tr && hasStartedRow) {
                    res.add(Block(BlockType.rowEnd))
                    insideRow = false
                    hasStartedRow = false
                }

                if (currToken.tag == Tag.tr && !currToken.isClosing) {
                    insideRow = true
                    hasStartedRow = false
                }

                if ((currToken.tag == Tag.td || currToken.tag == Tag.th) && !currToken.isClosing) {
                    insideCell = true
                    cellWidth = null

                    // The value is read as a float and truncated, so "33.7" gives 33, while "50%"
                    // fails to parse and leaves the width null.
                    val width = currToken.attributes["width"]
                    if (width != null) {
                        val tmp = width.toFloatOrNull()
                        if (tmp != null) {
                            cellWidth = tmp.toInt()
                        }
                    }

                    isHeader = currToken.tag == Tag.th
                }

                tokenParser.getNext()
                continue
            }

            if (insideCell) {
                cellTokens.add(currToken)
                tokenParser.getNext()
                continue
            } else {
                // This local res holds the handler result and hides the block list field. brk
                // consumes the token and goes on, cnt goes on without consuming, and any other
                // result consumes it.
                val res = handleToken(this, currToken)
                if (res == TokenHandlerResult.brk) {
                    tokenParser.getNext()
                    continue
                }

                if (res == TokenHandlerResult.cnt) {
                    continue
                }

                tokenParser.getNext()
            }
        }

        checkAddCell()

        if (insideRow) {
            res.add(Block(BlockType.rowEnd))
        }

        res.add(Block(BlockType.tableEnd))

        return res
    }
}
