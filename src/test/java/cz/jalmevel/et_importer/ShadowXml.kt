/*
 * Robolectric shadow that replaces android.util.Xml.parse(Reader, ContentHandler) with the JDK's
 * SAX parser. GpxTrackTest registers it in its Config, so GPX files saved there can be parsed on
 * the host.
 */
package cz.jalmevel.et_importer

import android.util.Xml
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.Reader
import javax.xml.parsers.SAXParserFactory

/** The host has no native Expat behind [Xml.parse]: the JDK's SAX parser, namespace aware as Android's, reads the stream. */
@Implements(Xml::class)
class ShadowXml {
    companion object {
        /**
         * JvmStatic gives the JVM a static method, which is what a shadow of the static Xml.parse
         * needs.
         */
        @JvmStatic
        @Implementation
        fun parse(reader: Reader, handler: ContentHandler) {
            val xmlReader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
            xmlReader.contentHandler = handler
            // Events go straight to the caller's handler; parse errors propagate as SAXException.
            xmlReader.parse(InputSource(reader))
        }
    }
}
