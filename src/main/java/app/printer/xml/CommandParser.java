/*
 * Turns one extmanager element into a single printer session call on the DisplayExt channel. The
 * request_type attribute selects claim, read, write or release, and any missing or unrecognised
 * value falls back to release. Claim passes a polling timeout, while the other three pass a claim
 * id. For write, the element's children are walked and each known tag appends its commands to a
 * builder for the SCD222 model, which is then handed to the session.
 */
package app.printer.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.printer.PrinterFactory;

import printer.PrinterSession;
import escpos.CommandBuilder;
import printer.escpos.CommandEncoderFactory;

class CommandParser {
    private enum RequestType { Claim, Read, Write, Release }

    /**
     * Returns -1 when claimid is missing or not an integer: a missing attribute becomes "", whose
     * parse throws and is caught. For example "7" gives 7 and "abc" gives -1.
     */
    private static int parseClaimId(XmlPullParser xmlPullParser) {
        int claimId = -1;
        try {
            String claimIdStr = xmlPullParser.getAttributeValue(null, "claimid");
            if(claimIdStr == null) {
                claimIdStr = "";
            }
            claimId = Integer.parseInt(claimIdStr);
        } catch (NumberFormatException e) {
        }
        return claimId;
    }

    /**
     * Defaults to 30000 when polling_timeout is missing or not an integer, so "5000" gives 5000
     * and "soon" gives 30000. No range check is made, so a negative value is passed on unchanged.
     */
    private static int parsePollingTimeout(XmlPullParser xmlPullParser) {
        String timeOutStr = xmlPullParser.getAttributeValue(null, "polling_timeout");
        if(timeOutStr == null) {
            timeOutStr = "";
        }
        int timeout = 30000;
        try {
            timeout = Integer.parseInt(timeOutStr);
        } catch (NumberFormatException e) {
        }
        return timeout;
    }

    public static void parseExtManager(PrinterSession printerSession, XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // The empty-string key gives Release, which acts as the fallback request type.
        Map<String, RequestType> requestTypeMap = new HashMap<String, RequestType> () {{
            put("claim", RequestType.Claim);
            put("read", RequestType.Read);
            put("write", RequestType.Write);
            put("", RequestType.Release);
        }};

        // Lookup is case-sensitive and a missing attribute looks up null, which is absent. So
        // "claim" gives Claim, but "CLAIM" or no attribute keeps Release.
        RequestType requestType = requestTypeMap.get("");
        RequestType requestTypeParsed = requestTypeMap.get(xmlPullParser.getAttributeValue(null, "request_type"));
        if(requestTypeParsed != null) {
            requestType = requestTypeParsed;
        }

        if(requestType == RequestType.Claim) {
            int timeout = parsePollingTimeout(xmlPullParser);
            printerSession.claim(PrinterSession.Channel.DisplayExt, timeout);
        } else if(requestType == RequestType.Read) {
            int claimID = parseClaimId(xmlPullParser);
            printerSession.read(PrinterSession.Channel.DisplayExt, claimID);
        } else if(requestType == RequestType.Write) {
            //Get the Claim ID from the XML file
            int claimID = parseClaimId(xmlPullParser);

            // Writes always encode for SCD222, whichever printer the session drives.
            CommandBuilder commandBuilder = CommandEncoderFactory.create(PrinterFactory.Model.SCD222);

            // The builder is filled before write is called, because parseCommands consumes events
            // through this element's end tag.
            parseCommands(xmlPullParser, commandBuilder);

            printerSession.write(PrinterSession.Channel.DisplayExt, claimID, commandBuilder);
        } else {
            int claimID = parseClaimId(xmlPullParser);
            printerSession.release(PrinterSession.Channel.DisplayExt, claimID);
        }

    }

    /**
     * Loops over events until an end tag at its own level, then returns. Each tag parser must
     * consume through its element's own end tag, or this loop would take a child's end tag as its
     * own and stop early. Tag names are lower-cased first, so "Text" and "TEXT" both reach the
     * text parser.
     */
    private static void parseCommands(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) throws IOException, XmlPullParserException {
        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                switch(xmlPullParser.getName().toLowerCase(Locale.ENGLISH)) {

                    case "cursor":
                        CursorParser.parseCursor(xmlPullParser, commandBuilder);
                        break;
                    case "return":
                        NewLineParser.parseNewLine(xmlPullParser, commandBuilder);
                        break;
                    case "turnon":
                        TurnOnParser.parseTurnOn(xmlPullParser, commandBuilder);
                        break;
                    case "text":
                        TextParser.parseText(xmlPullParser, commandBuilder);
                        break;
                    case "tone":
                        ContrastParser.parseContrast(xmlPullParser, commandBuilder);
                        break;
                    case "clear":
                        ClearParser.parseClear(xmlPullParser, commandBuilder);
                        break;
                    case "rawdata":
                        RawDataParser.parseRawData(xmlPullParser, commandBuilder);
                        break;
                    case "bitimage":
                        BitImageParser.parseBitImage(xmlPullParser, commandBuilder);
                        break;
                    case "horizontal_tab":
                        HorizontalTabParser.parseHorizontalTab(xmlPullParser, commandBuilder);
                        break;
                    case "backspace":
                        BackspaceParser.parseBackspace(xmlPullParser, commandBuilder);
                        break;
                    default:
                        // An unknown element is walked by recursion up to its end tag, so known
                        // tags nested inside it still add commands.
                        parseCommands(xmlPullParser, commandBuilder);
                        break;
                }

            } else if(eventType == XmlPullParser.END_TAG) {
                return;
            }
        }
    }

}
