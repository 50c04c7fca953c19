/*
 * setFont sends the ordinal, so FontA is 0 and FontB is 1.
 */
package escpos;

/**
 * Printer fonts.
 */
public class FontOptions {
    public enum FontFace {
        FontA, FontB
    }
}
