/*
 * Lets a block parser's loop decide, for each token, whether to end its block, skip a tag's
 * content, or keep going.
 */
package cz.jalmevel.et_kutils.html.parser.blockparser

import cz.jalmevel.et_kutils.html.parser.Token

internal fun BlockParser.isBlockStart(token: Token): Boolean {
    for (parser in blockParsers) {
        if (parser.isMatch(token)) return true
    }
    return false
}

internal fun BlockParser.handleToken(token: Token): TokenHandlerResult {
    // Closing tags always get nop, so a stray closing block tag never ends a block.
    return if (isBlockStart(token) && !token.isClosing) TokenHandlerResult.brk
    else if (token.tag.isSkipContentTag() && !token.isClosing) {
        // The caller peeks again after cnt instead of calling getNext, so this call decides where
        // reading resumes.
        tokenParser.skipUntil(token.tag, true)
        TokenHandlerResult.cnt
    } else TokenHandlerResult.nop
}

@JvmName("handleTokenOf")
internal fun handleToken(parser: BlockParser, token: Token): TokenHandlerResult = parser.handleToken(token)
