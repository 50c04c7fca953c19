/*
 * setHoldPrint looks each constant up by name with ValidityState.valueOf, so a name missing there
 * throws IllegalArgumentException.
 */
package escpos;

/**
 * Hold-print states of a holdprint element; the constants are those of
 * ValidityCommands.ValidityState.
 */
public class HoldPrintSettings {
    public enum HoldPrintMode {
        Default, Valid, Invalid
    }
}
