/*
 * Reads a channel and on/off durations from the current start tag and passes them to
 * processor.printer.addChannelTiming. It then consumes the element through its end tag.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import escpos.ChannelTypes;

import org.xmlpull.v1.XmlPullParser;

class ChannelTimingParser {

    public static void parseChannelTiming(CommandProcessor processor, XmlPullParser parser) {
        Map<String, ChannelTypes.Channel> channels = new HashMap<String, ChannelTypes.Channel>() {{
            put("", ChannelTypes.Channel.Channel1);
            put("2", ChannelTypes.Channel.Channel2);
        }};
        // Only channel="2" selects Channel2. An absent attribute or any other value keeps
        // Channel1.
        ChannelTypes.Channel channel = channels.get("");
        ChannelTypes.Channel value = channels.get(parser.getAttributeValue(null, "channel"));
        if (value != null) {
            channel = value;
        }

        // Both durations default to 200 and each is parsed on its own, so on="50" off="abc" gives
        // 50 and 200. A parsed value is not range-checked.
        int onTime = 200;
        String onAttr = parser.getAttributeValue(null, "on");
        if (onAttr != null) {
            try {
                onTime = Integer.parseInt(onAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        int offTime = 200;
        String offAttr = parser.getAttributeValue(null, "off");
        if (offAttr != null) {
            try {
                offTime = Integer.parseInt(offAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        processor.printer.addChannelTiming(channel, onTime, offTime);

        // Skipping afterwards leaves the parser on this element's end tag, ready for the caller's
        // next event.
        XmlTextReader.skipElement(parser);
    }
}
