/*
 * Helpers that move a pull parser past element content: skipping to the matching end tag, reading
 * an element's first text and decoding that text as Base64. The skip and read helpers swallow
 * parse and I/O errors and return what they have.
 */
package app.printer.xml;

import android.util.Base64;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlReadUtils {

    /**
     * Consumes events through the matching end tag; an empty child's own end tag is stepped over.
     * Parse and I/O errors end the skip silently.
     */
    public static void skipElement(XmlPullParser xmlPullParser) {
        try {
            int eventType;
            while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if(!xmlPullParser.isEmptyElementTag()) {
                        skipElement(xmlPullParser);
                    } else {
                        xmlPullParser.next();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    return;
                }
            }
        } catch (XmlPullParserException | IOException e) { }
    }

    /**
     * Returns the first text found directly inside the current element, then skips to that
     * element's end tag. Child elements met before the text are skipped whole, so text nested in
     * them is ignored. Returns "" if the end tag comes first, if no text is found or if an error
     * occurs.
     */
    static String readText(XmlPullParser xmlPullParser) {
        try {
            int eventType;
            while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if(!xmlPullParser.isEmptyElementTag()) {
                        skipElement(xmlPullParser);
                    } else {
                        xmlPullParser.next();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    return "";
                } else if (eventType == XmlPullParser.TEXT) {
                    // The text is captured before skipElement, because skipping advances the
                    // parser past it.
                    String text = xmlPullParser.getText();
                    skipElement(xmlPullParser);
                    return text;
                }
            }
        } catch (XmlPullParserException | IOException e) {}
        return "";
    }

    public static byte[] readBase64(final XmlPullParser xmlPullParser) {
        // Empty text decodes to an empty array. Malformed Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        return Base64.decode(readText(xmlPullParser), Base64.DEFAULT);
    }
}
