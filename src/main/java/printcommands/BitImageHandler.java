/*
 * Adds a bit image built from width and height attributes and the element's base64 text; a
 * self-closing element is skipped.
 */
package printcommands;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class BitImageHandler
{
    public static void parse(CommandProcessor processor, XmlPullParser parser)
            throws XmlPullParserException
    {
        if (parser.isEmptyElementTag())
        {
            // A self-closing element has no image data, so no image is added.
            XmlTextReader.skipElement(parser);
            return;
        }

        // Height and width each stay 0 when missing or not a whole number; width="abc" gives 0.
        int height = 0;
        try {
            String heightString = parser.getAttributeValue(null, "height");
            if (heightString != null) {
                height = Integer.parseInt(heightString);
            }
        } catch (NumberFormatException e) {
        }

        int width = 0;
        try
        {
            String widthString = parser.getAttributeValue(null,
                "width");
            if (widthString != null)
            {
                width = Integer.parseInt(widthString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        // Read after the attributes, since reading the text moves the parser off the start tag.
        List<Byte> data = XmlTextReader.readBase64Bytes(parser);

        processor.printer.addBitImage(width, height, data);
    }
}
