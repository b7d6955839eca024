package cz.jalmevel.et_kutils.html.parser

// Character queue consumed from the front
class StringParser(data: String) {
    var data: MutableList<Char> = data.toMutableList()

    fun isEmpty(): Boolean = data.isEmpty()

    fun dropNext(): Char? {
        if (data.isEmpty()) {
            return null
        }
        return data.removeAt(0)
    }

    fun skipWhitespaces(): Char? = getUntil(false) { it.isWhitespace() }.second

    /**
     * // this reads until - or " is found
     * getUntil("-\"")
     *
     * // this will look for a newline, and will remove it from queue
     * getUntil("\n", removeNextChar = true)
     */
    fun getUntil(chars: String, removeNextChar: Boolean = false): Pair<String, Char?> =
        getUntil(removeNextChar, callback = { chars.indexOf(it) == -1 })

    fun getUntil(removeNextChar: Boolean = false, callback: (Char) -> Boolean): Pair<String, Char?> {
        var nextChar: Char? = null
        var num: Int = 0
        var res: String = ""

        // Iterates the queue without consuming it; characters are removed in one drop afterwards.
        for (char in data) {
            if (!callback(char)) {
                nextChar = char
                // The stop character is counted only when removeNextChar is set, otherwise it
                // stays at the front of the queue.
                if (removeNextChar) {
                    num++
                }
                break
            }
            res += char
            num++
        }

        if (num > 0) {
            // drop rebuilds the list, so each call costs time proportional to the remaining input.
            this.data = this.data.drop(num).toMutableList()
        }

        // A null second value means the queue ran out without meeting a stop character.
        return res to nextChar
    }
}
