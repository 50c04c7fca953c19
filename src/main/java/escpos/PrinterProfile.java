/*
 * Describes what a printer model supports: whether it has a cutter, which
 * PrinterManager.PrinterType feature set applies, and whether it handles logos. Callers get an
 * instance only through forModel, which picks one private factory per model, and each call builds
 * a fresh, immutable instance. A null model, and any model not named in the switch, gets the
 * default profile.
 */
package escpos;

import app.printer.PrinterManager;
import printer.model.PrinterModel;

public class PrinterProfile {
    /**
     * This is true only for the MC_PRINT3 and TSP100IV profiles.
     */
    private final boolean cutter;
    /**
     * This is WithBarcodeReader for MC_LABEL3, MPOP, MC_PRINT2, MC_PRINT3 and TSP100IV, and
     * Standard for every other profile, including the default.
     */
    private final PrinterManager.PrinterType featureSet;
    /**
     * This is false for SML200, SML300 and all _ESCPOS and _STARPRNT model variants, and true
     * otherwise.
     */
    private final boolean logo;

    private PrinterProfile(boolean cutter, PrinterManager.PrinterType featureSet, boolean logo) {
        this.cutter = cutter;
        this.featureSet = featureSet;
        this.logo = logo;
    }

    private static PrinterProfile createFvp10() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, true);
    }

    private static PrinterProfile createMcLabel3() {
        return new PrinterProfile(false, PrinterManager.PrinterType.WithBarcodeReader, true);
    }

    private static PrinterProfile createMcPrint2() {
        return new PrinterProfile(false, PrinterManager.PrinterType.WithBarcodeReader, true);
    }

    private static PrinterProfile createMcPrint3() {
        return new PrinterProfile(true, PrinterManager.PrinterType.WithBarcodeReader, true);
    }

    private static PrinterProfile createMpop() {
        return new PrinterProfile(false, PrinterManager.PrinterType.WithBarcodeReader, true);
    }

    private static PrinterProfile createSml200() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, false);
    }

    private static PrinterProfile createSml300() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, false);
    }

    private static PrinterProfile createTsp100iv() {
        return new PrinterProfile(true, PrinterManager.PrinterType.WithBarcodeReader, true);
    }

    /**
     * The default matches the FVP10, TSP700II and TSP800II profiles: no cutter, the Standard
     * feature set and logo support.
     */
    private static PrinterProfile createDefault() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, true);
    }

    private static PrinterProfile createTsp700ii() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, true);
    }

    private static PrinterProfile createTsp800ii() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, true);
    }

    private static PrinterProfile createEscPos() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, false);
    }

    private static PrinterProfile createStarPrnt() {
        return new PrinterProfile(false, PrinterManager.PrinterType.Standard, false);
    }

    public static PrinterProfile forModel(PrinterModel model) {
        // The null check comes before the switch because switching on a null enum throws
        // NullPointerException.
        if (model == null) {
            return createDefault();
        }
        switch (model) {
            case MC_LABEL3:
                return createMcLabel3();
            case MPOP:
                return createMpop();
            case MC_PRINT2:
                return createMcPrint2();
            case MC_PRINT3:
                return createMcPrint3();
            case TSP100IV:
                return createTsp100iv();
            case TSP700II:
                return createTsp700ii();
            case TSP800II:
                return createTsp800ii();
            case FVP10:
                return createFvp10();
            case SML200:
                return createSml200();
            case SML300:
                return createSml300();
            // The five _ESCPOS models share one profile, as do the five _STARPRNT models below.
            // Both profiles differ from the default only in lacking logo support.
            case SMS210I_ESCPOS:
            case SMS220I_ESCPOS:
            case SMS230I_ESCPOS:
            case SMT300I_ESCPOS:
            case SMT400I_ESCPOS:
                return createEscPos();
            case SMS210I_STARPRNT:
            case SMS220I_STARPRNT:
            case SMS230I_STARPRNT:
            case SMT300I_STARPRNT:
            case SMT400I_STARPRNT:
                return createStarPrnt();
        }

        // This is reached for any PrinterModel constant without a case, so such a constant
        // silently gets the default capabilities.
        return createDefault();
    }

    public PrinterManager.PrinterType getFeatureSet() {
        return featureSet;
    }

    public boolean getCutter() {
        return cutter;
    }

    public boolean getLogo() {
        return logo;
    }
}
