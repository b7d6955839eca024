package cz.jalmevel.et_importer.data.model

import com.tickaroo.tikxml.annotation.Xml

/**
 * The <commands> element of an import. Its children are carried out while they are read (see
 * [cz.jalmevel.et_importer.data.typeadapterxml.CommandsTypeAdapter]), so nothing is kept here.
 */
@Xml(name = "commands")
class Commands
