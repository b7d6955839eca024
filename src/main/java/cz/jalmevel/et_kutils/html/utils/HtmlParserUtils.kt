/*
 * Regex helpers for the HTML parser, and linkifyPhoneNumbers uses them to wrap phone numbers in
 * tel: anchors. Each call compiles its pattern string again.
 */
package cz.jalmevel.et_kutils.html.utils

import kotlin.text.Regex
import kotlin.text.RegexOption

class HtmlParserUtils {
    companion object {
        /**
         * Matches either +420 or 00420 followed by three or more digits or spaces, or nine or more
         * digits with optional single spaces at the start of the text or after whitespace. In the
         * second case that whitespace is part of the match, and so part of the link text.
         */
        const val phoneRegex = "(?:(?:\\+420|00420)\\s*([0-9 ]{3,}))|(?:(^|\\s)((?:\\d ?){8,}\\d))"

        fun linkifyPhoneNumbers(text: String): String {
            var res = text
            // each distinct number once; one pass over the text links them all, so no link is wrapped again
            val phones = getMatches(text, phoneRegex).distinct()
            val links = HashMap<String, String>()
            for (phone in phones) {
                // Only digits and + are kept, and a number with neither + nor 00 in front gets
                // +420, so " 777 123 456" links to tel:+420777123456.
                var number = replaceAllRegex(phone, "[^0-9+]" ,"")
                if (!number.startsWith("+") && !number.startsWith("00"))
                    number = "+420$number"
                links[phone] = "<a href=\"tel:$number\">$phone</a>"
            }
            res = Regex(phoneRegex).replace(res) { links[it.value] ?: it.value }
            return res
        }

        fun replaceAllRegex(text: String, pattern: String, replacement: String): String {
            val reg = Regex(pattern, RegexOption.IGNORE_CASE)
            return reg.replace(text, replacement)
        }

        fun getMatches(text: String, regex: String): List<String> {
            val reg = Regex(regex)
            val matches = reg.findAll(text)
            return matches.map { it.value }.toList()
        }

        /**
         * Index 0 holds the whole first match, followed by one entry per group, empty for groups
         * that did not take part; no match gives an empty list.
         */
        fun getCapturedGroups(text: String, regex: String): List<String> {
            val reg = Regex(regex)
            val matches = reg.findAll(text)
            val match = matches.firstOrNull()
            return match?.groupValues ?: listOf()
        }
    }

}
