/*
 * Mutable open flag for an attached device, read with isOpen and written with setOpen; it starts
 * false.
 */
package app.printer;

/**
 * State of a device that hangs off the printer. The open flag is what the last
 * PrinterConnection.open found: true while the device can take commands.
 */
public class PrinterSettings {

    private boolean open = false;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
