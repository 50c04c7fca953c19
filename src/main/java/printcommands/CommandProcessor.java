/*
 * Parses a print document string and turns each recognised command element into calls on the sink
 * held in printer, which every handler reaches through this object. parse drives parseRoot, which
 * searches for a root element, lets LabelSensorParser see it, then walks root's contents in
 * parseElements, dispatching each element by lower-cased tag name. The walk relies on each handler
 * consuming its element through its end tag, because an END_TAG met here ends the current level.
 * Unlisted elements are recursed into, so commands inside unknown wrappers are still found.
 */
package printcommands;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.PrinterCommandSink;

class CommandProcessor
     implements CommandParser
{
    /**
     * Public so that handlers in this package can call the sink as processor.printer.
     */
    public PrinterCommandSink printer;
    /**
     * Starts as null and is never cleared by parse, so a value set while parsing one document
     * remains for later documents parsed by the same instance.
     */
    private String lastCodePage;

    public CommandProcessor(PrinterCommandSink printer)
    {
        this.printer = printer;
    }

    /**
     * Each call walks the contents of one element, root or an unlisted wrapper, and returns at
     * that element's END_TAG.
     */
    private void parseElements(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // Locale.ENGLISH keeps matching independent of the default locale; "QRCode"
                    // becomes "qrcode" and reaches the QR handler.
                    String lower = parser.getName().toLowerCase(Locale.ENGLISH);
                    switch (lower)
                    {
                        case "text":
                            TextSettingsParser.parseTextSettings(this, parser);
                            break;
                        case "ruledline":
                            RuleLineParser.parseRuleLine(this, parser);
                            break;
                        case "rawdata":
                            RawDataTagParser.parseRawData(this, parser);
                            break;
                        case "qrcode":
                            QrCodeTagParser.parseQrCode(this, parser);
                            break;
                        case "sound":
                            BeepTagParser.parseBeep(this, parser);
                            break;
                        case "sound_with_setting":
                            SoundSettingsParser.parseSoundSettings(this, parser);
                            break;
                        case "barcode":
                            BarcodeHandler.parse(this, parser);
                            break;
                        case "holdprint":
                            ValidityHandler.parse(this, parser);
                            break;
                        case "cutpaper":
                            CutPaperHandler.parse(this, parser);
                            break;
                        case "pdf417":
                            Pdf417Handler.parse(this, parser);
                            break;
                        case "feed":
                            LineFeedHandler.parse(this, parser);
                            break;
                        case "initialization":
                            InitializationHandler.parse(this, parser);
                            break;
                        case "logo":
                            LogoHandler.parse(this, parser);
                            break;
                        case "alignment":
                            AlignmentHandler.parse(this, parser);
                            break;
                        case "bitimage":
                            BitImageHandler.parse(this, parser);
                            break;
                        case "peripheral":
                            ChannelTimingParser.parseChannelTiming(this, parser);
                            break;
                        default:
                            // An unlisted element is walked with the same dispatch, so
                            // <group><text/></group> still prints the text; the recursive call
                            // returns at the group's END_TAG.
                            parseElements(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reached when the element whose contents this call walks is closed, provided
                    // every handler consumed its own end tag.
                    return;
            }
        }
    }

    /**
     * Anything outside a root element is consumed by the recursion and never dispatched as a
     * command.
     */
    private void parseRoot(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String lower = parser.getName().toLowerCase(Locale.ENGLISH);
                    switch (lower)
                    {
                        case "root":
                            // Runs while the parser still sits on root's start tag, before
                            // parseElements advances past it.
                            LabelSensorParser.parseLabelSensor(this, parser);
                            parseElements(parser);
                            break;
                        default:
                            parseRoot(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return;
            }
        }
    }

    /**
     * The first next() consumes the outermost start tag, so parseRoot searches its descendants
     * only: <doc><root><feed line="1"/></root></doc> dispatches the feed, whereas with root as the
     * outermost element its children go to parseRoot instead of parseElements.
     */
    @Override
    public void parse(String xml) {
        try
        {
            XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setInput(new java.io.StringReader(xml));
            // parseRoot returns at the outermost element's END_TAG, after which the next call
            // reaches END_DOCUMENT and the loop ends.
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                parseRoot(parser);
            }
        }
        catch (Exception ex)
        {
            // Every exception in the walk, those from handlers or the sink included, is wrapped
            // with its cause.
            throw new IllegalArgumentException("Unreadable print document", ex);
        }
    }

    public String getLastCodePage() {
        return lastCodePage;
    }

    public void setLastCodePage(String lastCodePage) {
        this.lastCodePage = lastCodePage;
    }
}
