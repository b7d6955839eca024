package cz.jalmevel.cityguide.config

/**
 * Data class represents name(key) of defect category, and translation value.
 */
data class DefectCategory(val key: String, val valueCz: String)
