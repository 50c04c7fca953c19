/*
 * Emits a horizontal rule from a rule-line element's thickness and width attributes, followed by
 * addFeed(24). It then skips to the element's end tag.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import escpos.BitImageCommands;

import org.xmlpull.v1.XmlPullParser;

class RuleLineParser {

    public static void parseRuleLine(CommandProcessor processor, XmlPullParser parser) {
        // ルール太さ
        Map<String, BitImageCommands.LineThickness> thicknesses = new HashMap<String, BitImageCommands.LineThickness>() {{
            put("thin", BitImageCommands.LineThickness.Thin);
            put("", BitImageCommands.LineThickness.Medium);
            put("thick", BitImageCommands.LineThickness.Thick);
            put("double_thin", BitImageCommands.LineThickness.DoubleThin);
            put("double_medium", BitImageCommands.LineThickness.DoubleMedium);
            put("double_thick", BitImageCommands.LineThickness.DoubleThick);
        }};
        // Medium is the default. A thickness value outside the five listed names also gives
        // Medium.
        BitImageCommands.LineThickness thickness = thicknesses.get("");
        BitImageCommands.LineThickness thicknessValue = thicknesses.get(parser.getAttributeValue(null, "thickness"));
        if (thicknessValue != null) {
            thickness = thicknessValue;
        }

        // Width defaults to 832. Any parsed integer, negative included, is passed on unchecked.
        int width = 832;
        String widthAttr = parser.getAttributeValue(null, "width");
        if (widthAttr != null) {
            try {
                width = Integer.parseInt(widthAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        processor.printer.addRuleLine(thickness, width);

        // The feed is added after every rule, whatever the attributes were.
        processor.printer.addFeed(24);

        XmlTextReader.skipElement(parser);
    }
}
