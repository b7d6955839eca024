/*
 * Holds the parsed top-level parts of one preparator document. Each field stays null when its part
 * is missing from the XML.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.et_importer.data.model.AttributeDataTypesXml
import cz.jalmevel.et_importer.data.model.Commands

/**
 * Root of a preparator XML document. It is read by the hand-written
 * `CityguidePreparatorResponse$$TypeAdapter` (so it carries no @Xml, which would make TikXml's
 * processor write a second adapter): the date attribute and the entities, attributeDataTypes
 * and commands children.
 */
class CityguidePreparatorResponse {
    /**
     * The root's date attribute, kept as raw text and not parsed.
     */
    var date: String? = null
    var entities: Entities? = null
    var attributeDataTypes: AttributeDataTypesXml? = null
    var commands: Commands? = null
}
