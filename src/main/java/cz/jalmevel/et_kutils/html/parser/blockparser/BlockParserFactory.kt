/*
 * Chooses and builds block parsers: a factory whose isMatch accepts a token is asked to
 * instantiate a parser with the factory list, the token source and that token.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Token
import cz.jalmevel.et_kutils.html.parser.TokenParser

/**
 * Makes a block parser for the tokens it matches. Custom factories handed to HTMLParser are asked
 * after the built-in ones.
 */
interface BlockParserFactory {
    fun isMatch(token: Token): Boolean

    /** Built-in parsers are left out when the content of a table cell is parsed. */
    fun isBuiltIn(): Boolean

    fun instantiate(blockParsers: List<BlockParserFactory>, tokenParser: TokenParser, firstToken: Token): BlockParser

    /**
     * parsers is a getter, so every read builds a new list and callers never share one instance.
     */
    companion object {
        /**
         * The built-in parsers in the order they are asked; text comes last, as it takes any
         * inline token.
         */
        val parsers: List<BlockParserFactory>
            get() = listOf(
                HeaderParser.Factory,
                ImageParser.Factory,
                ListParser.Factory,
                TableParser.Factory,
                BreakParser.Factory,
                LineParser.Factory,
                TextParser.Factory
            )
    }
}
