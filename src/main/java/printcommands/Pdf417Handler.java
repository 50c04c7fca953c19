/*
 * Reads a pdf417 element's line, column, level, module and aspect attributes plus its text bytes,
 * and adds a PDF417 symbol through the printer. A missing or unparsable value falls back to a
 * default, and a self-closing element is skipped.
 */
package printcommands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.Pdf417Options;

class Pdf417Handler
{
    public static void parse(CommandProcessor processor, XmlPullParser parser)
        throws XmlPullParserException
    {
        if (parser.isEmptyElementTag())
        {
            // A self-closing element has no data, so no symbol is added.
            XmlTextReader.skipElement(parser);
            return;
        }

        // "level1" is not a key, but falls back to Level1 anyway; keys are case-sensitive, so
        // "Level5" also gives Level1.
        Map<String, Pdf417Options.Pdf417Level> levels =  new HashMap<String, Pdf417Options.Pdf417Level>(){{
            put("level0", Pdf417Options.Pdf417Level.Level0);
            put("", Pdf417Options.Pdf417Level.Level1);
            put("level2", Pdf417Options.Pdf417Level.Level2);
            put("level3",  Pdf417Options.Pdf417Level.Level3);
            put("level4", Pdf417Options.Pdf417Level.Level4);
            put("level5", Pdf417Options.Pdf417Level.Level5);
            put("level6", Pdf417Options.Pdf417Level.Level6);
            put("level7", Pdf417Options.Pdf417Level.Level7);
            put("level8", Pdf417Options.Pdf417Level.Level8);
        }};

//        <pdf417 line="1" column="0" level="level1" module="2" aspect="3">101102</pdf417>
        int lineNumber = 0;
        try
        {
            // Line and column each stay 0 when missing or not a whole number; line="4" gives 4.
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

        Pdf417Options.Pdf417Level defaultLevel = levels.get("");
        Pdf417Options.Pdf417Level level = levels.get(parser.getAttributeValue(null,
                "level"));
        if (level == null)
        {
            level = defaultLevel;
        }

        // Defaults to 2 for a missing or non-numeric module; parsed numbers are passed on as they
        // are.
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

        // Defaults to 3 on the same terms as module.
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

        // The text is read last, since reading it moves the parser off the start tag.
        List<Byte> data = XmlTextReader.readShiftJisBytes(parser);

        processor.printer.addPdf417(lineNumber, columnNumber, level, moduleValue, aspectValue, data);
    }
}
