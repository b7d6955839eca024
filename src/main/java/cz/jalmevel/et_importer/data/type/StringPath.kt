package cz.jalmevel.et_importer.data.type

import java.io.Serializable

/**
 * Address of a file that the import downloads into internal storage (see
 * [cz.jalmevel.et_importer.data.typeconverterxml.StringPathTypeConverter]); the local copy is found
 * again by this value through PreparatorUtils.
 */
data class StringPath(val value: String) : Serializable
