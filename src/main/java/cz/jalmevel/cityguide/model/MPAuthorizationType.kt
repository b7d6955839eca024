/*
 * Constant names double as wire values; renaming one changes decoding.
 */
package cz.jalmevel.cityguide.model

/**
 * Whether a marketplace action needs a signed-in user, decoded by constant name; an unknown name
 * decodes to NO_AUTHORIZATION.
 */
enum class MPAuthorizationType {
    LOGIN_REQUIRED,
    NO_AUTHORIZATION
}
