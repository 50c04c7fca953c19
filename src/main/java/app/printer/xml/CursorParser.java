/*
 * Turns a cursor element into a display-mode command followed by an optional cursor move.
 * parseCursor reads both sets of attributes from the start tag and then skips the element. The two
 * helpers must therefore run before the skip and never move the parser themselves.
 */
package app.printer.xml;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class CursorParser {

    /**
     * A missing or unrecognized mode sets the display Off.
     */
    private static void parseMode(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        Map<String, CommandBuilder.DisplayMode> displayModeMap = new HashMap<String, CommandBuilder.DisplayMode> () {{
            put("off", CommandBuilder.DisplayMode.Off);
            put("blink", CommandBuilder.DisplayMode.Blink);
            put("on", CommandBuilder.DisplayMode.On);
        }};

        String displayModeStr = xmlPullParser.getAttributeValue(null, "mode");
        // The lookup is case-sensitive, so mode="Blink" also falls back to Off.
        CommandBuilder.DisplayMode displayMode = CommandBuilder.DisplayMode.Off;
        if(displayModeMap.containsKey(displayModeStr)) {
            displayMode = displayModeMap.get(displayModeStr);
        }

        commandBuilder.setDisplayMode(displayMode);
    }

    /**
     * x and y default to 0 when absent or non-numeric, and are used only when position is
     * specified.
     */
    private static void parsePosition(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        //Get the X-Coordinate
        int xx = 0;

        String xxStr = xmlPullParser.getAttributeValue(null, "x");
        if (xxStr != null) {
            // For example, x="5" gives 5 and x="five" keeps 0; a negative number such as -1 parses
            // and is passed on.
            try {
                xx = Integer.parseInt(xxStr);
            } catch (NumberFormatException e) {
            }
        }

        //Get the Y-Coordinate
        int yy = 0;
        String yyStr = xmlPullParser.getAttributeValue(null, "y");
        if (yyStr != null) {
            try {
                yy = Integer.parseInt(yyStr);
            } catch (NumberFormatException e) {
            }
        }

        //Get the Position
        String position = xmlPullParser.getAttributeValue(null, "position");
        // Any other position value, or none, emits no move.
        if("home".equals(position)) {
            // home sends its own command and ignores x and y. For example, position="specified"
            // x="3" y="1" calls setPosition(3, 1).
            commandBuilder.home();
        } else if("specified".equals(position)) {
            commandBuilder.setPosition(xx, yy);
        }
    }

    /**
     * The display mode is always set before any position command, even when no position is given.
     */
    public static void parseCursor(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        parseMode(xmlPullParser, commandBuilder);
        parsePosition(xmlPullParser, commandBuilder);
        // Skipping last consumes the rest of the element, so the caller resumes after the cursor
        // tag.
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
