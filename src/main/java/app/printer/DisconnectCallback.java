/*
 * No-argument callback; ConnectRequest calls it only for the Disconnect result.
 */
package app.printer;

/**
 * Told on the handler's thread when a disconnect of a {@link PrinterManager} has completed.
 */
public interface DisconnectCallback {

    void onDisconnected();
}
