/*
 * Adds ul, ol and li to Html.fromHtml output. The lists stack follows list nesting: ul and ol push
 * and pop their own entry, and an opening li reads the innermost entry to write a bullet or the
 * next number.
 */
package cz.jalmevel.et_kutils.html

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Lists for [Html.fromHtml], which has no list tags of its own: an item of an unordered list starts
 * with a bullet, one of an ordered list with its number, and each item ends its line.
 */
class ListTagHandler : Html.TagHandler {

    /** Per open list: null for an unordered one, else the number of the last item. */
    private val lists = ArrayList<Int?>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag.lowercase()) {
            "ul" -> if (opening) lists.add(null) else lists.removeLastOrNull()
            "ol" -> if (opening) lists.add(0) else lists.removeLastOrNull()
            "li" -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                // An li outside any list also gets a bullet, as lastOrNull then gives null.
                val number = lists.lastOrNull()
                if (number == null) {
                    output.append("• ")
                } else {
                    // E.g. a stored 2 becomes 3 and "3. " is written.
                    lists[lists.size - 1] = number + 1
                    output.append("${number + 1}. ")
                }
            } else {
                output.append('\n')
            }
        }
    }
}
