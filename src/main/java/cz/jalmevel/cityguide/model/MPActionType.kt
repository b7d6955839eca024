/*
 * Constant names are the wire values, so renaming any of them changes what decodes.
 */
package cz.jalmevel.cityguide.model

/**
 * Actions the marketplace API offers for a list or an item, decoded by constant name; an
 * unknown name decodes to UNKNOWN.
 */
enum class MPActionType {
    ADD,
    COMMENT,
    MODIFIE,
    MY_LIST,
    RATING,
    REMOVE,
    REPORT,
    UNKNOWN
}
