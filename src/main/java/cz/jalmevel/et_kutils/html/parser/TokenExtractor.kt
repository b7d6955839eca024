/*
 * Splits an HTML string into a flat list of text and tag tokens by consuming a StringParser
 * character queue from the front. parse alternates between reading text up to the next '<' and
 * reading one tag, handing the same queue to getAttributes for tags that carry attributes. No
 * nesting is tracked; pairing opening and closing tags is left to the consumers of the tokens.
 */
package cz.jalmevel.et_kutils.html.parser

import cz.jalmevel.et_kutils.html.utils.HtmlParserUtils
import java.util.Locale

class TokenExtractor(data: String) {
    var parser = StringParser(data)

    /**
     * Expects the queue just after the tag name and consumes through '>'; valueless attributes map
     * to "" and a repeated name keeps the last value. For ` href='x' hidden>` the result is href=x
     * and hidden="".
     */
    fun getAttributes(): MutableMap<String, String> {
        val res: MutableMap<String, String> = mutableMapOf()

        while (!parser.isEmpty()) {
            val attributeName = parser.getUntil(removeNextChar = false) { it.isLetterOrDigit() || it == '-' }.first
            if (attributeName.length > 0) {
                res[attributeName] = ""
            }
            val nextChar = parser.skipWhitespaces() ?: break

            if (nextChar == '=') {
                parser.dropNext()
                val nextValChar = parser.skipWhitespaces() ?: break

                if (nextValChar == '\"') {
                    parser.dropNext()
                    val (quotedText, endQuote) = parser.getUntil("\"", removeNextChar = false)
                    res[attributeName] = quotedText
                    if (endQuote == '\"') {
                        parser.dropNext()
                    }
                    continue
                }

                // singlequotes
                if (nextValChar == '\'') {
                    parser.dropNext()
                    val (quotedText, endQuote) = parser.getUntil("\'", removeNextChar = false)
                    res[attributeName] = quotedText
                    if (endQuote == '\'') {
                        parser.dropNext()
                    }
                    continue
                }

                // unquoted values like data-abc=test
                val unquotedText = parser.getUntil(removeNextChar = false) {
                    // Unquoted values run until whitespace or the end of the tag, so "a/b.c" is
                    // kept whole.
                    !it.isWhitespace() && it != '>'
                }.first
                res[attributeName] = unquotedText
                continue
            }

            // A '/' or '>' ends the tag, and everything through the next '>' is consumed, so a
            // self-closing slash leaves no trace.
            if (nextChar == '/' || nextChar == '>') {
                parser.getUntil(">", removeNextChar = true)
                break
            }

            // skip a character that cannot start an attribute name
            if (!nextChar.isLetterOrDigit() && nextChar != '-') parser.dropNext()
        }

        return res
    }

    fun parse(): List<Token> {
        val res: MutableList<Token> = mutableListOf()

        while (!parser.isEmpty()) {
            // get text
            val (text, nextCharRaw) = parser.getUntil("<", removeNextChar = false)

            // Whitespace-only runs between tags still become text tokens, since only an empty run
            // is skipped.
            if (text.length > 0) {
                res.add(Token(Tag.text, rawTag = "text", text = HtmlParserUtils.linkifyPhoneNumbers(text)))
            }

            val nextTagChar = nextCharRaw ?: break

            if (nextTagChar != '<') {
                break
            }

            parser.dropNext()

            val firstTagChar = parser.skipWhitespaces() ?: break
            var isClosing = false

            if (firstTagChar == '/') {
                isClosing = true
                parser.dropNext()
            }

            // The name is the run of letters and digits, so `<h1 class=a>` gives "h1"; an empty or
            // unknown name becomes Tag.custom.
            val textEnd = parser.getUntil(false) { it.isLetterOrDigit() }.first

            var tagT = Tag.parseTag(textEnd)
            if (tagT == null) {
                tagT = Tag.custom
            }

            val tag: Token
            // If the input ends right after the tag name, the loop stops without adding that
            // token.
            val nextCharTag = parser.skipWhitespaces() ?: break

            if (nextCharTag == '/' || nextCharTag == '>') {
                parser.getUntil(">", true)
                tag = Token(
                    tag = tagT,
                    rawTag = textEnd.lowercase(Locale.getDefault()) // save original
                )
            } else {
                val attributes = getAttributes()
                tag = Token(
                    tag = tagT,
                    rawTag = textEnd.lowercase(Locale.getDefault()), // save original
                    attributes = attributes
                )
            }

            tag.isClosing = isClosing
            res.add(tag)
        }

        return res
    }
}
