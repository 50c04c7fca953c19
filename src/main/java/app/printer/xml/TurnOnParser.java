/*
 * Turns its element into a setEnabled command chosen by the type attribute, then skips the
 * element.
 */
package app.printer.xml;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class TurnOnParser {

    public static void parseTurnOn(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        String value = xmlPullParser.getAttributeValue(null, "type");
        // A missing type enables; any value other than true or false sends nothing.
        if(value == null || "true".equals(value)) {
            commandBuilder.setEnabled(true);
        } else if("false".equals(value)) {
            commandBuilder.setEnabled(false);
        }
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
