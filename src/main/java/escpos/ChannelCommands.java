package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCommands {

    static void writeBeepEmpty(List<Byte> commands, ChannelId channelId, Integer repeat) {
        // Ignored.
    }

    /**
     * Emits two commands for the channel: sub-code 0x11 followed by two 0x0A bytes, then sub-code
     * 0x12 carrying the repeat count.
     */
    static void writeBeep(List<Byte> commands, ChannelId channelId, Integer repeat) {
        Map<ChannelId, Byte> dictionary = new HashMap<ChannelId, Byte>() {
            {
                put(ChannelId.Channel1, (byte) 0x31);
                put(ChannelId.Channel2, (byte) 0x32);
            }
        };

        // The repeat count is clamped to 1..20 so it fits one byte: 0 or negative becomes 1, and 25
        // becomes 20.
        Integer count = repeat < 1 ? 1 : repeat;
        if (count > 20) {
            count = 20;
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
        commands.add(count.byteValue());
        commands.add((byte) 0x00);
    }

    public enum ChannelId {
        Channel1, Channel2
    }

}
