/*
 * Reads a commands XML element only for its side effects. Each child element names a table, and
 * its attributes trigger work instead of being mapped to fields. A delete attribute removes the
 * row with that guid through deleteFnc, and an imagePath attribute downloads the URL with the
 * given client and hands the stream to PreparatorUtils. Every other attribute is skipped.
 */
package cz.jalmevel.et_importer.data.typeadapterxml

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import cz.jalmevel.et_importer.data.model.Commands
import cz.jalmevel.et_importer.util.PreparatorUtils
import okhttp3.OkHttpClient

class CommandsTypeAdapter(
    val deleteFnc: (String,Long) -> Unit,
    val httpClient: OkHttpClient?
) :
    TypeAdapter<Commands> {

    override fun fromXml(reader: XmlReader?, config: TikXmlConfig?): Commands {
        if(reader != null) {
            while (reader.hasElement()) {
                reader.beginElement()
                val tableName = reader.nextElementName()
                while (reader.hasAttribute()) {
                    val attrName = reader.nextAttributeName()
                    if (attrName == "delete") {
                        val guid =  reader.nextAttributeValue()
                        // A guid that is not a number makes toLong throw, and that error is
                        // swallowed along with any failure from deleteFnc, so one bad command does
                        // not stop the rest.
                        try {
                            deleteFnc(tableName, guid.toLong())
                        }
                        catch (ex: Exception) {
                            // ignored
                        }
                        continue
                    }

                    if (attrName == "imagePath") {
                        val url =  reader.nextAttributeValue()
                        try {
                            val inStream = PreparatorUtils.downloadFileWithDynamicUrlAsync(url, httpClient)
                            // Nothing is saved when no stream comes back.
                            if (inStream != null) {
                                PreparatorUtils.saveToInternalStorage(inStream, url)
                            }
                        }
                        catch (ex: Exception) {
                            // ignored
                        }
                        continue
                    }

                    // Unrecognized attributes must still be consumed so that the reader can move
                    // on to the next one.
                    reader.skipAttributeValue()
                }
                reader.endElement()
            }
        }

        // Always returns an empty Commands, because the parsed content lives only in the side
        // effects above.
        return Commands()
    }

    override fun toXml(
        writer: XmlWriter?,
        config: TikXmlConfig?,
        value: Commands?,
        overridingXmlElementTagName: String?
    ) {
        TODO("not implemented")
    }
}
