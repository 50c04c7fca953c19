/*
 * Turns the attributes of one extmanager element into a single call on the printer session's Ext
 * channel. handle picks the request from request_type, then one of the two private helpers reads
 * the number that request needs: a polling timeout for a claim, or a claim id for read, write and
 * release. Only attribute values of the parser's current start tag are read, and no parser events
 * are consumed.
 */
package extmanager;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import printer.PrinterSession;

class ClaimParser
{
    /**
     * A missing claimid is turned into an empty string so that parseInt throws and the catch keeps
     * -1, the result for a missing or non-numeric id; claimid="7" gives 7, claimid="x" gives -1.
     */
    private static int parseClaimId(XmlPullParser parser)
    {
        int claimId = -1;
        try
        {
            String claimIdString = parser.getAttributeValue(null, "claimid");
            if (claimIdString == null)
            {
                claimIdString = "";
            }
            claimId = Integer.parseInt(claimIdString);
        }
        catch (NumberFormatException e)
        {
        }
        return claimId;
    }

    /**
     * A missing attribute becomes an empty string so parseInt throws and the default survives;
     * polling_timeout="5000" gives 5000, "5s" gives the default.
     */
    private static int parseTimeout(XmlPullParser parser)
    {
        String stringTimeout = parser.getAttributeValue(null, "polling_timeout");
        if (stringTimeout == null)
        {
            stringTimeout = "";
        }
        int timeout = 30000; // used when the attribute is missing or invalid
        try
        {
            timeout = Integer.parseInt(stringTimeout);
        }
        catch (NumberFormatException e)
        {
        }
        return timeout;
    }

    public static void handle(PrinterSession session, XmlPullParser parser)
    {
        // Keys are matched exactly and case-sensitively; the empty-string entry serves only as the
        // default request, Release.
        Map<String, RequestType> m =  new HashMap<String, RequestType>(){{
            put("claim", RequestType.Claim);
            put("read", RequestType.Read);
            put("write", RequestType.Write);
            put("", RequestType.Release);
        }};

        RequestType req = m.get("");
        // A missing attribute yields null and any unlisted value, such as "Claim", has no entry,
        // so both keep Release.
        RequestType specified = m.get(parser.getAttributeValue(null, "request_type"));
        if (specified != null)
        {
            req = specified;
        }

        if (req == RequestType.Claim)
        {
            int timeout = parseTimeout(parser);
            session.claim(PrinterSession.Channel.Ext, timeout);
        }
        else if (req == RequestType.Read)
        {
            int claimId = parseClaimId(parser);
            session.read(PrinterSession.Channel.Ext, claimId);
        }
        else if (req == RequestType.Write)
        {
            int claimId = parseClaimId(parser);
            // A write passes null as its third argument; no data is taken from the element here.
            session.write(PrinterSession.Channel.Ext, claimId, null);
        }
        else
        {
            // Every request other than claim, read or write, including an absent request_type,
            // releases the claim id.
            int claimId = parseClaimId(parser);
            session.release(PrinterSession.Channel.Ext, claimId);
        }
    }

    private enum RequestType
    {
        Claim,
        Read,
        Write,
        Release
    }
}
