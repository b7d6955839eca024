package cz.jalmevel.cityguide.filters

import java.util.Locale

/**
 * Locale of filter values and search texts when changing their case (the content is Czech).
 */
val LOCALE: Locale = Locale("cs", "CZ")
