/*
 * Wraps an ordered list of string keys paired with nullable values of any type.
 */
package cz.jalmevel.cityguide.config

data class SettingsCategories(val map: List<Pair<String, Any?>>)
