/*
 * Adds a logo to the printer output, sized by the width and height attributes and chosen by
 * number, then skips the element. The size comes from a two-level table lookup, and number is
 * parsed with a fallback value.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CharacterSizeCommands;

class LogoHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        Map<String, CharacterSizeCommands.CharacterSize> normalWidthSizes =  new HashMap<String, CharacterSizeCommands.CharacterSize>(){{
            put("", CharacterSizeCommands.CharacterSize.Normal);
            put("double",CharacterSizeCommands.CharacterSize.DoubleHeight);
        }};

        Map<String, CharacterSizeCommands.CharacterSize> doubleWidthSizes =  new HashMap<String, CharacterSizeCommands.CharacterSize>(){{

            put("", CharacterSizeCommands.CharacterSize.DoubleWidth);
            put("double", CharacterSizeCommands.CharacterSize.DoubleWidthDoubleHeight);
        }};

        // width selects a table, where only "double" selects the double-width table, then height
        // selects within it, where only "double" doubles the height. width="double"
        // height="double" gives DoubleWidthDoubleHeight; height="double" alone gives DoubleHeight;
        // no attributes give Normal.
        Map<String, Map<String, CharacterSizeCommands.CharacterSize>> widthSizes =  new HashMap<String, Map<String, CharacterSizeCommands.CharacterSize>>(){{

            put("", normalWidthSizes);
            put("double", doubleWidthSizes);
        }};

        Map<String, CharacterSizeCommands.CharacterSize> defaultValue = widthSizes.get("");
        Map<String, CharacterSizeCommands.CharacterSize> value = widthSizes.get(parser.getAttributeValue(null,
                "width"));
        if (value == null)
        {
            value = defaultValue;
        }

        CharacterSizeCommands.CharacterSize defaultHeight = value.get("");
        CharacterSizeCommands.CharacterSize height = value.get(parser.getAttributeValue(null,
                "height"));
        if (height == null)
        {
            height = defaultHeight;
        }

        // Stays 1 when number is missing or not a whole number; number="3" gives 3.
        int number = 1;
        try
        {
            String keyCodeString = parser.getAttributeValue(null,
                "number");
            if (keyCodeString != null)
            {
                number = Integer.parseInt(keyCodeString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        // The single combined size value carries both the width and height choices.
        processor.printer.addLogo(height, number);

        XmlTextReader.skipElement(parser);
    }
}
