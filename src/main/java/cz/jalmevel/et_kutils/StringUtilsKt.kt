@file:JvmName("StringUtilsKt")

package cz.jalmevel.et_kutils

/**
 * Puts one space between characters and none at the ends: "abc" gives "a b c", "" gives "". Null
 * input stays null.
 */
fun String?.spaceAfterChar(): String? {
    val inString = this ?: return null
    val sb = StringBuilder()
    var sep = ""
    for (ch in inString.toCharArray()) {
        sb.append(sep).append(ch)
        sep = " "
    }

    return sb.toString()
}

fun String.normalize(): String {
    return StringUtils.normalize(this, "[^a-zA-Z0-9_]")
}

/**
 * Returns null if this String is null or blank, otherwise the String itself.
 */
fun String?.notBlank(): String? = this?.takeIf { it.isNotBlank() }
