/*
 * Integer codes for item kinds, with a Czech display title for four of them.
 */
package cz.jalmevel.cityguide.constant

enum class ItemType(val value: Int) {
    NONE(0),
    DEFAULT(1),
    BUSINESS_CARD(2),
    SURVEY(3),
    DIRECT_ATTACHMENT(4),
    BUS_DEPART(5),
    BOOKING(6),
    QUIZZ(9),
    NABIDKA(11),
    POPTAVKA(12),
    DOBROVOLNICTVI(13),
    SBIRKA(14),
    DEFECT(99);

    /**
     * Only SBIRKA, NABIDKA, POPTAVKA and DOBROVOLNICTVI have a title. Every other type, including
     * NONE, returns null, so callers need their own fallback.
     */
    fun getTitle(): String? {
        return if (this == SBIRKA) {
            "Sbírka"
        } else if (this == NABIDKA) {
            "Nabídka"
        } else if (this == POPTAVKA) {
            "Poptávka"
        } else if (this == DOBROVOLNICTVI) {
            "Dobrovolnictví"
        } else null
    }
}
