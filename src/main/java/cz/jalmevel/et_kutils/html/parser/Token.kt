/*
 * One lexical unit, either a text run or an opening or closing tag with attributes; getTextValue
 * renders a tag back, e.g. a closing paragraph as </p>.
 */
package cz.jalmevel.et_kutils.html.parser

data class Token(
    var tag: Tag,
    var rawTag: String,
    var attributes: MutableMap<String, String> = mutableMapOf(),
    var text: String = "",
    var isClosing: Boolean = false
) {
    fun getTextValue(): String {
        if (tag == Tag.text) {
            return text
        } else {
            return "<${if (isClosing) { "/" } else { "" }}${tag.rawValue}${
                attributes.map { (k, v) -> " $k=\"$v\"" }.joinToString("")
            }>"
        }
    }
}
