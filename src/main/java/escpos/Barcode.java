/*
 * addBarcode sends these ordinals or derives bytes from them, so reordering the constants changes
 * what is printed.
 */
package escpos;

/**
 * Barcode symbologies and module widths.
 */
public class Barcode {
    public enum Symbology {
        UPCE, UPCA, JAN8, JAN13, Code39, ITF, Code128, Code93, NW7
    }

    public enum BarcodeWidth {
        Width2, Width3, Width4,
        WidthMode1, WidthMode2, WidthMode3, WidthMode4, WidthMode5,
        WidthMode6, WidthMode7, WidthMode8, WidthMode9
    }
}
