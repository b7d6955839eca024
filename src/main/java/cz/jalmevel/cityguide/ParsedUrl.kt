/*
 * Holds a URL string with its scheme and authority, either of which may be null, plus a sanitizer
 * that gives access to its query parameters.
 */
package cz.jalmevel.cityguide

import android.net.UrlQuerySanitizer

data class ParsedUrl(
    val orig: String,
    val scheme: String?,
    val authority: String?,
    val params: UrlQuerySanitizer
)
