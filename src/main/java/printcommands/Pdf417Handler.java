package printcommands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.CutOptions;

class Pdf417Handler
{
    /**
     * Reads PDF417 attributes and content. Each numeric attribute keeps its default when missing
     * or not a decimal integer.
     */
    public static void parse(CommandProcessor processor, XmlPullParser parser)
        throws XmlPullParserException
    {
        // An empty element has no data to encode and sends nothing.
        if (parser.isEmptyElementTag())
        {
            XmlTextReader.skipElement(parser);
            return;
        }

        // Missing or unrecognised level gives Level1. "level1" itself is not a key but reaches
        // Level1 through this fallback.
        Map<String, CutOptions.CutType> levels =  new HashMap<String, CutOptions.CutType>(){{
            put("level0", CutOptions.CutType.Level0);
            put("", CutOptions.CutType.Level1);
            put("level2", CutOptions.CutType.Level2);
            put("level3",  CutOptions.CutType.Level3);
            put("level4", CutOptions.CutType.Level4);
            put("level5", CutOptions.CutType.Level5);
            put("level6", CutOptions.CutType.Level6);
            put("level7", CutOptions.CutType.Level7);
            put("level8", CutOptions.CutType.Level8);
        }};

//        <pdf417 line="1" column="0" level="level1" module="2" aspect="3">101102</pdf417>
        int lineNumber = 0;
        try
        {
            String lineNumberString = parser.getAttributeValue(null, "line");
            if (lineNumberString != null)
            {
                lineNumber = Integer.parseInt(lineNumberString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        int columnNumber = 0;
        try
        {
            String columnNumberString = parser.getAttributeValue(null, "column");
            if (columnNumberString != null)
            {
                columnNumber = Integer.parseInt(columnNumberString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        CutOptions.CutType level = levels.get("");
        CutOptions.CutType value1 = levels.get(parser.getAttributeValue(null,
                "level"));
        if (value1 == null)
        {
            value1 = level;
        }

        // module defaults to 2 and aspect to 3.
        int moduleValue = 2;
        try
        {
            String moduleString = parser.getAttributeValue(null, "module");
            if (moduleString != null)
            {
                moduleValue = Integer.parseInt(moduleString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        int aspectValue = 3;
        try
        {
            String aspectString = parser.getAttributeValue(null, "aspect");
            if (aspectString != null)
            {
                aspectValue = Integer.parseInt(aspectString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        // Reading the text content also moves the parser past the element's end tag.
        List<Byte> data = XmlTextReader.readShiftJisBytes(parser);

        processor.printer.setBarcode(lineNumber, columnNumber, value1, moduleValue, aspectValue, data);
    }
}
