/*
 * Extension on MplaCard; JvmName sets the class name Java callers use.
 */
@file:JvmName("MplaCardKt")

package cz.jalmevel.cityguide.model

/**
 * The card number with all but its last four digits masked, e.g. "**** **** **** 1234"; empty
 * without a pan.
 */
fun MplaCard.getMaskedPan(): String {
    val p = pan?.filter { !it.isWhitespace() } ?: return ""
    // Whitespace is stripped first, and four digits or fewer are shown unmasked.
    if (p.length <= 4) return p
    return "**** **** **** " + p.takeLast(4)
}
