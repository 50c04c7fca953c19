/*
 * Handler for the horizontal_tab element.
 */
package app.printer.xml;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class HorizontalTabParser {

    /**
     * Emits a horizontal tab for the horizontal_tab tag, then consumes the rest of the element.
     */
    public static void parseHorizontalTab(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        // Sent before the skip; the tag's attributes and child content are ignored.
        commandBuilder.horizontalTab();
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
