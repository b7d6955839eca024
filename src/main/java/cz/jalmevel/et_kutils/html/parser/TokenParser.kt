/*
 * Token queue shared by HTMLParser and the block parsers; returnToken pushes a token back for
 * lookahead, and skipUntil consumes through the matching tag, or everything if none exists.
 */
package cz.jalmevel.et_kutils.html.parser

class TokenParser(var data: MutableList<Token>) {
    fun isEmpty(): Boolean = data.isEmpty()
    fun returnToken(token: Token) = data.add(0, token)
    fun peekNext(): Token? = data.firstOrNull()
    fun getNext(): Token? {
        if (this.data.isEmpty()) {
            return null
        }
        return this.data.removeAt(0)
    }

    fun skipUntil(tag: Tag, isClosing: Boolean) {
        while (true) {
            val next = this.peekNext() ?: return
            this.getNext()
            if (next.tag == tag && next.isClosing == isClosing) {
                break
            }
        }
    }
}
