/*
 * Turns a bitimage element into one bitImage command, with its size taken from attributes and its
 * pixels from the element's base64 content.
 */
package app.printer.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.CommandBuilder;

class BitImageParser {

    /**
     * Both sizes are read while the parser sits on the start tag, the only place attributes can be
     * read, before readBase64 moves it on.
     */
    public static void parseBitImage(final XmlPullParser xmlPullParser, CommandBuilder commandBuilder) throws IOException, XmlPullParserException {
        // An empty bitimage tag emits no image; nextTag steps onto its own end tag.
        if (xmlPullParser.isEmptyElementTag()) {
            xmlPullParser.nextTag();
            return;
        }

        //Get the Height
        int height = 0;
        // Missing or non-numeric height or width stays 0.
        String heightStr = xmlPullParser.getAttributeValue(null, "height");
        if (heightStr != null) {
            try {
                // For example, height="48" gives 48, while height="48px" throws inside parseInt
                // and leaves 0.
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException e) {
            }
        }


        //Get the Width
        int width = 0;
        String widthStr = xmlPullParser.getAttributeValue(null, "width");
        if (widthStr != null) {
            try {
                width = Integer.parseInt(widthStr);
            } catch (NumberFormatException e) {
            }
        }

        // Arguments go width then height, the reverse of the order they were read in.
        // readBase64 consumes the element through its end tag.
        commandBuilder.bitImage(XmlReadUtils.readBase64(xmlPullParser), width, height);
    }
}
