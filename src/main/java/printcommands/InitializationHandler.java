/*
 * Picks a reset mode from an initialization element's reset and print attributes, sets it on the
 * printer, then skips the element.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.ResetCommands;

class InitializationHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        Map<String, ResetCommands.ResetMode> commandModes =  new HashMap<String, ResetCommands.ResetMode>(){{
            put("", ResetCommands.ResetMode.Command);
        }};
        Map<String, ResetCommands.ResetMode> resetModes =  new HashMap<String, ResetCommands.ResetMode>(){{

            put("", ResetCommands.ResetMode.Reset);
            put("true", ResetCommands.ResetMode.ResetWithPrint);
        }};
        // Two-level lookup where print counts only when reset is "true": with reset missing or any
        // other value the single-entry table gives Command whatever print says; reset="true" gives
        // Reset, and adding print="true" gives ResetWithPrint.
        Map<String, Map<String, ResetCommands.ResetMode>> resetTypes =  new HashMap<String, Map<String, ResetCommands.ResetMode>>(){{

            put("", commandModes);
            put("true", resetModes);
        }};


        Map<String, ResetCommands.ResetMode> defaultValue = resetTypes.get("");
        Map<String, ResetCommands.ResetMode> value = resetTypes.get(parser.getAttributeValue(null,
                "reset"));
        if (value == null)
        {
            value = defaultValue;
        }

        ResetCommands.ResetMode defaultMode = value.get("");
        ResetCommands.ResetMode mode = value.get(parser.getAttributeValue(null,
                "print"));
        if (mode == null)
        {
            mode = defaultMode;
        }

        processor.printer.setResetMode(mode);

        // Runs after both attributes are read, because they are available only on the start tag.
        XmlTextReader.skipElement(parser);
    }

}
