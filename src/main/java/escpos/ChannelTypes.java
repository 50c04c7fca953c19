package escpos;

/**
 * Peripheral (drawer) channels; the constants are those of ChannelCommands.ChannelId.
 */
public class ChannelTypes {
    public enum MarginUnit {
        Channel1, Channel2
    }
}
