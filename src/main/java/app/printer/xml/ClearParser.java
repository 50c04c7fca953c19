/*
 * Turns a clear element into one clear command, chosen by its type attribute.
 */
package app.printer.xml;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class ClearParser {

    public static void parseClear(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        // Keys are case-sensitive; the map is rebuilt on every call.
        Map<String, CommandBuilder.ClearMode> clearModeMap = new HashMap<String, CommandBuilder.ClearMode> () {{
            put("all", CommandBuilder.ClearMode.ALL);
            put("delete_to_end_of_line", CommandBuilder.ClearMode.DELETE_TO_END_OF_LINE);
        }};

        String clearModeStr = xmlPullParser.getAttributeValue(null, "type");
        CommandBuilder.ClearMode clearMode = CommandBuilder.ClearMode.ALL;
        // A missing or unrecognized type clears with ALL.
        if(clearModeMap.containsKey(clearModeStr)) {
            clearMode = clearModeMap.get(clearModeStr);
        }
        commandBuilder.clear(clearMode);

        // Skipping comes last because the attribute must be read while the parser is on the start
        // tag.
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
