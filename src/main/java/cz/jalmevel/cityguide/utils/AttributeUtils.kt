/*
 * Filters a list of attributes by type, in memory.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute

/**
 * Lookups in an item's attributes.
 */
object AttributeUtils {

    /**
     * The attributes with one of the given types, in their order; empty for null attributes.
     */
    fun extractAttrs(attributes: List<Attribute>?, vararg types: AttributeType): List<Attribute> {
        // Types are mapped to their stored Int values. Attributes with a null type never match,
        // and passing no types gives an empty result.
        val values = types.map { it.value }
        return attributes?.filter { it.type in values } ?: emptyList()
    }
}
