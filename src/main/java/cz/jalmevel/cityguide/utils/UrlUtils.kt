/*
 * Resolves relative links against a configured root using java.net.URL.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.c
import java.net.MalformedURLException
import java.net.URL

/**
 * A scheme at the start, such as "https:" or "mailto:", marks a link as absolute.
 */
private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

/**
 * A relative link (no scheme, e.g. "/files/a.pdf") resolved against c.defaultRootUrl when one is
 * configured; absolute links and links that cannot be resolved are returned unchanged.
 */
fun String.absolutizeUrlIfConfigured(): String {
    if (SCHEME.containsMatchIn(this)) return this
    val root = c.defaultRootUrl?.takeIf { it.isNotBlank() } ?: return this
    return try {
        // With a root path of /a/, "b.pdf" resolves to /a/b.pdf and "/b.pdf" resolves to /b.pdf on
        // the same host.
        URL(URL(root), this).toString()
    } catch (e: MalformedURLException) {
        this
    }
}
