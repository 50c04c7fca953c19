package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCommands {

    static void writeChannelEmpty(List<Byte> commands, ChannelId channelId, Integer onTime) {
        // Ignored.
    }

    /**
     * Emits two commands for the channel: sub-code 0x11 followed by two 0x0A bytes, then sub-code
     * 0x12 carrying the on-time.
     */
    static void writeChannelSetup(List<Byte> commands, ChannelId channelId, Integer onTime) {
        Map<ChannelId, Byte> dictionary = new HashMap<ChannelId, Byte>() {
            {
                put(ChannelId.Channel1, (byte) 0x31);
                put(ChannelId.Channel2, (byte) 0x32);
            }
        };

        // The on-time is clamped to 1..20 so it fits one byte: 0 or negative becomes 1, and 25
        // becomes 20.
        Integer on = onTime < 1 ? 1 : onTime;
        if (on > 20) {
            on = 20;
        }

        commands.add((byte) 0x1B);
        commands.add((byte) 0x1D);
        commands.add((byte) 0x19);
        commands.add((byte) 0x11);
        commands.add(dictionary.get(channelId));
        commands.add((byte) 0x0A);
        commands.add((byte) 0x0A);

        commands.add((byte) 0x1B);
        commands.add((byte) 0x1D);
        commands.add((byte) 0x19);
        commands.add((byte) 0x12);
        commands.add(dictionary.get(channelId));
        commands.add(on.byteValue());
        commands.add((byte) 0x00);
    }

    public enum ChannelId {
        Channel1, Channel2
    }

}
