/*
 * Handler for the backspace element.
 */
package app.printer.xml;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class BackspaceParser {

    /**
     * Emits a backspace for the backspace tag, then consumes the rest of the element.
     */
    public static void parseBackspace(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        // The command goes out before the skip, and the tag's attributes and content are ignored.
        commandBuilder.backspace();
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
