/*
 * Builds the status word that the driver queues in its onStatusUpdate snapshot event from four
 * device states.
 */
package printer;

import app.printer.PrinterManager;

// Encodes the printer, paper, cover and drawer states as an eight-digit hex flag word.
public class StatusFlags {

    private final PrinterManager.PrinterStatus printerStatus;
    private final PrinterManager.PaperState paperStatus;
    private final PrinterManager.CoverState coverStatus;
    private final PrinterManager.DrawerState drawerStatus;

    public StatusFlags(PrinterManager.PrinterStatus printerStatus,
                PrinterManager.PaperState paperStatus,
                PrinterManager.CoverState coverStatus,
                PrinterManager.DrawerState drawerStatus) {
        this.printerStatus = printerStatus;
        this.paperStatus = paperStatus;
        this.coverStatus = coverStatus;
        this.drawerStatus = drawerStatus;
    }

    @Override
    public String toString() {
        int value = 0;

        // An Impossible printer sets only bit 27, whatever the other states are; the paper, cover
        // and drawer bits are set only otherwise.
        if (printerStatus != PrinterManager.PrinterStatus.Impossible) {

            if (printerStatus == PrinterManager.PrinterStatus.Offline) {
                value |= 1 << 27;
            }

            // Empty sets bits 3 and 2, a superset of NearEmpty, which sets only bit 2.
            if (paperStatus == PrinterManager.PaperState.Empty) {
                value |= 1 << 3;
                value |= 1 << 2;
            } else if (paperStatus == PrinterManager.PaperState.NearEmpty) {
                value |= 1 << 2;
            }

            if (coverStatus == PrinterManager.CoverState.Open) {
                value |= 1 << 29;
            }

            if (drawerStatus == PrinterManager.DrawerState.Open) {
                value |= 1 << 26;
            }

        } else {
            value |= 1 << 27;
        }

        // Zero-padded lowercase hex: an Offline printer with its cover open sets bits 27 and 29,
        // 0x28000000, printed as 28000000.
        return String.format("%08x", value);
    }

}
