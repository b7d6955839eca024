package cz.jalmevel.et_kutils.html.parser.blockparser

/**
 * What a block parser does with a token it does not read itself.
 */
enum class TokenHandlerResult {
    /** The token starts another block: stop and leave it unread. */
    brk,
    /** The token was consumed already: go on with the next one. */
    cnt,
    /** Nothing special: drop the token and go on. */
    nop
}
