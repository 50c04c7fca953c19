/*
 * Parses a display document string with a pull parser. Elements are searched at any depth for a
 * root element, and inside root each extmanager element is handed to CommandParser together with
 * the session. Recursion mirrors nesting: each helper returns on the end tag of the element it
 * entered. Any exception raised while parsing or acting on the session is rethrown as
 * IllegalArgumentException.
 */
package app.printer.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import printer.PrinterSession;

class XmlDocumentParser implements DocumentParser {

    private PrinterSession session;

    public XmlDocumentParser(PrinterSession session) {
        this.session = session;
    }

    private void parseRoot(final XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (xmlPullParser.getName().toLowerCase(Locale.ENGLISH)) {
                    case "extmanager" :
                        CommandParser.parseExtManager(session, xmlPullParser);
                        // falls through: the content that follows is parsed as well
                    default:
                        // Recursing on other elements lets an extmanager be found at any depth
                        // below root.
                        parseRoot(xmlPullParser);
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                return;
            }
        }
    }

    /**
     * Descends through elements until it meets root. Content outside a root element is walked but
     * never acted on.
     */
    private void parseElements(final XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (xmlPullParser.getName().toLowerCase(Locale.ENGLISH)) {
                    case "root" :
                        parseRoot(xmlPullParser);
                        break;
                    default:
                        parseElements(xmlPullParser);
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                return;
            }
        }
    }

    @Override
    public void parse(String document) {
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(new StringReader(document));

            // Each parseElements call returns at an end tag, so this loop restarts it until the
            // document ends. That way later top-level content is still reached.
            while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                parseElements(xmlPullParser);
            }

        } catch (Exception e) {
            // Parse errors and failures from session calls are caught together here and wrapped,
            // with the original kept as the cause.
            throw new IllegalArgumentException("Unreadable display document", e);
        }
    }
}
