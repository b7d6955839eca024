package cz.jalmevel.et_importer.data

/**
 * Client config with the base settings only: a plain OkHttp client and the importer's TikXml
 * converters.
 */
class DefaultClientConfig : BasePreparatorClientConfig()
