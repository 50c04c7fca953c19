package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CutSettings;

public class ValidityHandler
{

    public static void parse(CommandProcessor state, XmlPullParser parser)
    {
        // Only exact "invalid" or "valid" select those modes; anything else, or no type, gives
        // Default.
        Map<String, CutSettings.CutMode> types =  new HashMap<String, CutSettings.CutMode>(){{
            put("", CutSettings.CutMode.Default);
            put("invalid", CutSettings.CutMode.Invalid);
            put("valid",CutSettings.CutMode.Valid);
        }};

        CutSettings.CutMode defaultType = types.get("");
        CutSettings.CutMode paperValid = types.get(parser.getAttributeValue(null,
                "type"));
        if (paperValid == null)
        {
            paperValid = defaultType;
        }
        state.printer.setCutMode(paperValid);

        // Moves past the element so the caller's loop resumes at the next sibling.
        XmlTextReader.skipElement(parser);
    }

}
