/*
 * addChannelTiming treats Channel2 as the second channel and any other value as the first.
 */
package escpos;

/**
 * Peripheral (drawer) channels; the constants are those of ChannelCommands.ChannelId.
 */
public class ChannelTypes {
    public enum Channel {
        Channel1, Channel2
    }
}
