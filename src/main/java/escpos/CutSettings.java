package escpos;

/**
 * Hold-print states of a holdprint element; the constants are those of
 * ValidityCommands.ValidityState.
 */
public class CutSettings {
    public enum CutMode {
        Default, Valid, Invalid
    }
}
