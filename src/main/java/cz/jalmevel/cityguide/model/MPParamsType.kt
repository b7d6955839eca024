/*
 * Constant names are the decoded wire values, so renaming one breaks matching form fields.
 */
package cz.jalmevel.cityguide.model

/**
 * Fields of a marketplace item form, decoded by constant name; an unknown name decodes to UNKNOWN.
 */
enum class MPParamsType {
    CATEGORIES,
    CONTACTS,
    DESCRIPTION,
    GALLERY,
    GPX_FILE,
    PRICE,
    TITLE,
    WHERE,
    UNKNOWN
}
