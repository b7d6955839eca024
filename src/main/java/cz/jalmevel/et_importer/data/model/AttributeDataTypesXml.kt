package cz.jalmevel.et_importer.data.model

import com.tickaroo.tikxml.annotation.Xml

/**
 * The <attributeDataTypes> element of an import. The app reads nothing from it.
 */
@Xml(name = "attributeDataTypes")
class AttributeDataTypesXml
