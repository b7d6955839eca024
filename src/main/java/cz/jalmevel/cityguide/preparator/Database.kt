package cz.jalmevel.cityguide.preparator

/**
 * Database version.
 */
const val DB_VERSION = 75
