/*
 * Sets the hold-print mode from a holdprint element's type attribute, then skips the element.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.HoldPrintSettings;

public class ValidityHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        // Only exact lower-case "valid" and "invalid" change the mode; a missing value or "VALID"
        // gives Default.
        Map<String, HoldPrintSettings.HoldPrintMode> types =  new HashMap<String, HoldPrintSettings.HoldPrintMode>(){{
            put("", HoldPrintSettings.HoldPrintMode.Default);
            put("invalid", HoldPrintSettings.HoldPrintMode.Invalid);
            put("valid",HoldPrintSettings.HoldPrintMode.Valid);
        }};

        HoldPrintSettings.HoldPrintMode defaultType = types.get("");
        HoldPrintSettings.HoldPrintMode mode = types.get(parser.getAttributeValue(null,
                "type"));
        if (mode == null)
        {
            mode = defaultType;
        }
        processor.printer.setHoldPrint(mode);

        // Runs after the attribute read, since attributes are available only on the start tag.
        XmlTextReader.skipElement(parser);
    }

}
