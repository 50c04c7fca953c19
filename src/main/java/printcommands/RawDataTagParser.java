/*
 * Decodes a raw data element's Base64 text into bytes and passes them to
 * processor.printer.addRawData. A self-closing element adds nothing.
 */
package printcommands;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RawDataTagParser {
    public static void parseRawData(CommandProcessor processor, XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.isEmptyElementTag()) {
            // Empty tag - skip
            parser.nextTag(); // advance to close tag
        } else {
            // Parse Base-64エンコードされたバイト列
            List<Byte> rawBytes = XmlTextReader.readBase64Bytes(parser);
            // readBase64Bytes has consumed up to the end tag.
            processor.printer.addRawData(rawBytes);
        }
    }
}
