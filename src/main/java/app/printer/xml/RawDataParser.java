/*
 * Appends the Base64-decoded text of a rawdata element to the builder as raw bytes.
 */
package app.printer.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.CommandBuilder;

class RawDataParser {

    public static void parseRawData(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) throws IOException, XmlPullParserException {
        // For an empty element, nextTag moves onto its end tag so the caller continues past it,
        // and no bytes are written.
        if (xmlPullParser.isEmptyElementTag()) {
            xmlPullParser.nextTag();
            return;
        }

        commandBuilder.write(XmlReadUtils.readBase64(xmlPullParser));
    }
}
