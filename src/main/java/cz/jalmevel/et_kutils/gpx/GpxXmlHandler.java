/*
 * Builds a Gpx while Android's Xml.parse streams a GPX document through these SAX callbacks. Open
 * element local names are kept on a stack and joined with dots, as in "gpx.trk.trkseg.trkpt.ele".
 * That path is matched case-insensitively to open treks and segments and to buffer text for
 * elevation, time and name. Any other element carrying lat and lon becomes a point. The buffered
 * text is applied to the last point, or to the name, when the element closes. Waypoint subtrees
 * are skipped through a flag, and each parse uses a fresh handler because nothing is reset.
 */
package cz.jalmevel.et_kutils.gpx;

import android.util.Log;
import android.util.Xml;

import cz.jalmevel.et_kutils.gpx.utils.StringUtils;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxXmlHandler extends DefaultHandler {

    private static final String GPX_ELEMENT = "gpx";
    private static final String WAYPOINT_ELEMENT = "wpt";
    private static final String NAME_ELEMENT = "name";
    private static final String TRK_ELEMENT_V1 = GPX_ELEMENT + ".trk";
    /**
     * A route opens a trek, but its children do not match the trkseg paths. Route points reach the
     * lat/lon branch and go into a segment that addTrekPoint creates. Their ele and time are not
     * read, since those paths fit only trkpt.
     */
    private static final String TRK_ELEMENT_V2 = GPX_ELEMENT + ".rte";
    private static final String TRKSEG_ELEMENT = TRK_ELEMENT_V1 + ".trkseg";
    private static final String TRKPT_ELEMENT = TRKSEG_ELEMENT + ".trkpt";
    private static final String ELE_ELEMENT = TRKPT_ELEMENT + ".ele";
    private static final String TIME_ELEMENT = TRKPT_ELEMENT + ".time";

    private static final String TAG = "GpxXmlHandler";

    /**
     * Requires whole seconds followed by a literal Z. A time with fractional seconds or an offset
     * fails to parse, is logged, and leaves the timestamp null. The UTC zone set in the
     * constructor gives that Z its meaning.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'");
    private Gpx gpx = new Gpx();
    private StringBuilder currentTextNode = new StringBuilder();
    /**
     * Characters are buffered only while this is true.
     */
    private boolean trackCurrentTextNode;
    /**
     * While true, startElement ignores everything, and endElement reacts only to the closing wpt.
     */
    private boolean wayPoint;
    private Stack<String> elementStack = new Stack<>();

    public GpxXmlHandler() {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (!wayPoint) {
            // Clearing at each start keeps a parent's text from mixing into a child's. The name is
            // pushed before the path is built, so the path ends with this element.
            currentTextNode.setLength(0);
            elementStack.push(localName);

            String stack = getCurrentStack();
            if (stack.equalsIgnoreCase(TRK_ELEMENT_V1) || stack.equalsIgnoreCase(TRK_ELEMENT_V2)) {
                gpx.addTrek(new Gpx.GpxTrek());
            } else if (stack.equalsIgnoreCase(TRKSEG_ELEMENT)) {
                gpx.addTrekSegment(new Gpx.GpxTrekSegment());
            } else if (stack.equalsIgnoreCase(ELE_ELEMENT)) {
                trackCurrentTextNode = true;
            } else if (stack.equalsIgnoreCase(TIME_ELEMENT)) {
                trackCurrentTextNode = true;
            } else if (WAYPOINT_ELEMENT.equalsIgnoreCase(localName)) {
                wayPoint = true;
            } else if (NAME_ELEMENT.equalsIgnoreCase(localName)) {
                trackCurrentTextNode = true;
            } else {
                // Catches trkpt, rtept and any other element with both attributes. A non-numeric
                // value makes Double.valueOf throw NumberFormatException, which ends the whole
                // parse.
                final String lat = getStr(attributes, "lat");
                final String lon = getStr(attributes, "lon");
                if (StringUtils.isAllNotEmpty(lat, lon)) {
                    Gpx.GpxTrekPoint trekPoint = new Gpx.GpxTrekPoint();
                    trekPoint.setLatitude(Double.valueOf(getStr(attributes, "lat")));
                    trekPoint.setLongitude(Double.valueOf(getStr(attributes, "lon")));
                    gpx.addTrekPoint(trekPoint);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Clears the flag and pops the wpt name pushed when the element opened.
        if (WAYPOINT_ELEMENT.equalsIgnoreCase(localName)) {
            wayPoint = false;
            elementStack.pop();
        } else if (!wayPoint) {
            // Built before the pop, so the path still includes the closing element.
            String stack = getCurrentStack();
            if (stack.equalsIgnoreCase(ELE_ELEMENT)) {
                try {
                    // Bad numbers are logged and leave ele null. A trkpt without lat/lon added no
                    // point, so addEle's NoSuchElementException is caught and logged here as well.
                    double ele = Double.parseDouble(currentTextNode.toString());
                    gpx.addEle(ele);
                } catch (Exception ex) {
                    Log.w(TAG, "Error while parsing gpx", ex);
                }
                trackCurrentTextNode = false;
            } else if (stack.equalsIgnoreCase(TIME_ELEMENT)) {
                try {
                    Date date = sdf.parse(currentTextNode.toString());
                    // Stores epoch milliseconds in UTC on the last point.
                    if (date != null) gpx.addTime(date.getTime());
                } catch (Exception ex) {
                    Log.w(TAG, "Error while parsing gpx", ex);
                }
                trackCurrentTextNode = false;
            } else if (NAME_ELEMENT.equalsIgnoreCase(localName)) {
                trackCurrentTextNode = false;
                gpx.addFirstName(currentTextNode.toString());
            }
            // Cleared on every close, so text that follows a child element is not appended to the
            // parent's value.
            currentTextNode.setLength(0);
            elementStack.pop();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (trackCurrentTextNode) {
            // SAX may deliver one text node in several chunks, so each chunk is appended.
            currentTextNode.append(new String(ch, start, length));
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        super.error(e);
        // Only logged: a recoverable error does not stop parsing here.
        Log.e(TAG, "error", e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        super.fatalError(e);
        Log.e(TAG, "SAXParseException error registered", e);
        // Rethrowing aborts the parse, and the exception reaches Gpx.parseGpx.
        throw new SAXException(e);
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        super.warning(e);
        Log.e(TAG, "SAXParseException warning registered", e);
        // A warning also aborts the parse, because it is rethrown like a fatal error.
        throw new SAXException(e);
    }

    public Gpx getGpx() {
        return gpx;
    }

    /**
     * Stack iterates from bottom to top, so pushing gpx, trk and trkseg gives "gpx.trk.trkseg",
     * and an empty stack gives "".
     */
    private String getCurrentStack() {
        StringBuilder b = new StringBuilder();
        boolean isFirst = true;
        for (String stack : elementStack) {
            if (isFirst) {
                isFirst = false;
            } else {
                b.append(".");
            }
            b.append(stack);
        }
        return b.toString();
    }

    private static String getStr(Attributes a, String name) {
        // Attributes.getValue returns null when the attribute is absent, which the emptiness check
        // in startElement relies on.
        return a.getValue(name);
    }

    /**
     * Parses gpx data from xml data.
     *
     * @param xml xml containing gpx data to parse
     * @return gpx data from given xml
     * @throws Exception if parsing fails
     */
    public static Gpx parseGpxXml(String xml) throws Exception {
        // A new handler per call is needed because the Gpx and the stack are never reset.
        GpxXmlHandler handler = new GpxXmlHandler();
        Xml.parse(xml, handler);
        return handler.getGpx();
    }

    /**
     * Parses gpx data from xml data.
     *
     * @param reader A reader containing gpx data.
     * @return Gpx data from the given reader.
     * @throws Exception if parsing fails
     */
    public static Gpx parseGpxXml(Reader reader) throws Exception {
        GpxXmlHandler handler = new GpxXmlHandler();
        Xml.parse(reader, handler);
        return handler.getGpx();
    }
}
