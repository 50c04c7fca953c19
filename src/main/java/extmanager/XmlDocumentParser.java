/*
 * Walks an XML string with a pull parser and, for each extmanager element found inside a root
 * element, passes the parser to ClaimParser so the element's request reaches the session. accept
 * drives parseRoot, which searches nested elements for root; parseExtManager then recurses through
 * root's contents. Each recursive call returns on the END_TAG closing the element it walks,
 * keeping call depth in step with element depth. Any failure during the walk is rethrown as
 * IllegalArgumentException.
 */
package extmanager;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import printer.PrinterSession;

class XmlDocumentParser implements XmlConsumer
{
    /**
     * The session every ClaimParser call acts on; it is fixed at construction.
     */
    private PrinterSession session = null;

    public XmlDocumentParser(PrinterSession session)
    {
        this.session = session;
    }

    /**
     * Called just after a start tag; it consumes that element's contents up to and including its
     * END_TAG, recursing into each child element.
     */
    private void parseExtManager(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // Locale.ENGLISH keeps lower-casing independent of the default locale, so
                    // "ExtManager" matches.
                    String lower = parser.getName().toLowerCase(Locale.ENGLISH);
                    switch (lower)
                    {
                        case "extmanager":
                            ClaimParser.handle(session, parser);
                            break;
                    }
                    // Runs for every child, extmanager included, so the child's contents are
                    // consumed and its END_TAG does not end this level.
                    parseExtManager(parser);
                    break;
                case XmlPullParser.END_TAG:
                    return;
            }
        }
    }

    /**
     * Elements other than root are recursed into, so root is found at any depth, and anything
     * outside a root is passed over.
     */
    private void parseRoot(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String lower = parser.getName().toLowerCase(Locale.ENGLISH);
                    switch (lower)
                    {
                        case "root":
                            // After root's contents are walked, the loop continues, so sibling
                            // root elements are processed too.
                            parseExtManager(parser);
                            break;
                        default:
                            parseRoot(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return;
            }
        }
    }

    /**
     * The first next() here already consumes the outermost start tag, so parseRoot searches only
     * that element's descendants: with <doc><root><extmanager/></root></doc> the extmanager is
     * handled, while with root as the outermost element its children are searched for a further
     * root.
     */
    @Override
    public void accept(String xml)
    {
        try
        {
            XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setInput(new java.io.StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                parseRoot(parser);
            }
        }
        catch (Exception ex)
        {
            // Exceptions thrown by session calls are wrapped as well, since the catch covers the
            // whole walk; the cause is kept.
            throw new IllegalArgumentException("Unreadable extmanager document", ex);
        }
    }
}
