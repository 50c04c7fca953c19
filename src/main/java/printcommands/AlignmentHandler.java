/*
 * Sets the printer's alignment from an alignment element's position attribute, then skips the
 * element.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.Alignment;

class AlignmentHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        // Only exact lower-case "center" and "right" are recognised; a missing or other value,
        // such as "Center", falls back to Left.
        Map<String, Alignment.AlignmentPosition> m =  new HashMap<String, Alignment.AlignmentPosition>(){{
            put("", Alignment.AlignmentPosition.Left);
            put("center",Alignment.AlignmentPosition.Center);
            put("right", Alignment.AlignmentPosition.Right);
        }};

        Alignment.AlignmentPosition defaultPos = m.get("");
        Alignment.AlignmentPosition position = m.get(parser.getAttributeValue(null,
                "position"));
        if (position == null)
        {
            position = defaultPos;
        }

        processor.printer.setAlignment(position);

        // Runs after the attribute read, because attributes are only available while the parser
        // sits on the start tag.
        XmlTextReader.skipElement(parser);
    }

}
