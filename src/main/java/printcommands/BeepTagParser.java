/*
 * Reads the channel and repeat attributes of the current start tag, hands them to
 * processor.printer.addBeep, then consumes the rest of the element so the caller's parser sits on
 * its end tag.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import escpos.ChannelCommands;

import org.xmlpull.v1.XmlPullParser;

class BeepTagParser {
    public static void parseBeep(CommandProcessor processor, XmlPullParser parser) {
        // チャンネルID
        Map<String, ChannelCommands.ChannelId> channelIds = new HashMap<String, ChannelCommands.ChannelId>() {{
            put("", ChannelCommands.ChannelId.Channel1);
            put("2", ChannelCommands.ChannelId.Channel2);
        }};
        // Channel1 is the default. Only channel="2" selects Channel2, and a missing attribute
        // gives a null key that matches no entry.
        ChannelCommands.ChannelId channelId = channelIds.get("");
        ChannelCommands.ChannelId channelIdValue = channelIds.get(parser.getAttributeValue(null, "channel"));
        if (channelIdValue != null) {
            channelId = channelIdValue;
        }

        // 繰り返し数
        int repeatCount = 1;
        String repeatAttr = parser.getAttributeValue(null, "repeat");
        if (repeatAttr != null) {
            try {
                // Unparsable text such as repeat="x" keeps 1. Zero or negative numbers pass
                // through unchanged.
                repeatCount = Integer.parseInt(repeatAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        processor.printer.addBeep(channelId, repeatCount);

        XmlTextReader.skipElement(parser);
    }
}
