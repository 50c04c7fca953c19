package app.printer.xml;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class FeedTagParser {

    /**
     * Emits a feed for horizontal_tab, then consumes the rest of the element.
     */
    public static void parseFeed(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        commandBuilder.feed();
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
