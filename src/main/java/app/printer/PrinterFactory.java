/*
 * Maps a model to its settings; the only model gets a fresh PrinterSettings that starts closed.
 */
package app.printer;

/**
 * Makes the settings of a device that hangs off the printer.
 */
public class PrinterFactory {

    /** The customer display that the display commands are encoded for. */
    public enum Model {
        SCD222
    }

    public static PrinterSettings create(Model model) {
        switch (model) {
            default:
                return new PrinterSettings();
        }
    }
}
