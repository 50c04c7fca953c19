package app.printer.xml;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class CutTagParser {

    /**
     * Emits a cut for the backspace tag, then consumes the rest of the element.
     */
    public static void parseCut(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        commandBuilder.cut();
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
