/*
 * Feeds paper by a line count and a dot count taken from a feed element, then skips the element.
 */
package printcommands;

import org.xmlpull.v1.XmlPullParser;

class LineFeedHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        // Line and unit each default to 0 when missing or not a whole number.
        int line = 0;
        try
        {
            String lineString = parser.getAttributeValue(null, "line");
            if (lineString != null)
            {
                line = Integer.parseInt(lineString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        int unit = 0;
        try
        {
            String unitString = parser.getAttributeValue(null, "unit");
            if (unitString != null)
            {
                unit = Integer.parseInt(unitString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        // Both feeds are always issued, lines first; line="2" alone gives addFeedLines(2) followed
        // by addFeedDots(0).
        processor.printer.addFeedLines(line);
        processor.printer.addFeedDots(unit);

        XmlTextReader.skipElement(parser);
    }

}
