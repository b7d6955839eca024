/*
 * Contract of one block reader: parse starts at firstToken, pulls any further tokens from
 * tokenParser and returns the blocks read, which may be more than one.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

/**
 * Reads one block, starting at firstToken and taking further tokens from tokenParser.
 */
interface BlockParser {
    /** All parsers in use, so a parser can tell where the next block starts. */
    var blockParsers: List<BlockParserFactory>
    var tokenParser: TokenParser
    var firstToken: Token

    fun parse(): List<Block>
}
