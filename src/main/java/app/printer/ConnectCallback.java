/*
 * Client callback for one connect request: ConnectRequest calls onStart through start() and maps
 * each raw result type onto a ConnectStatus for onComplete.
 */
package app.printer;

/**
 * Told about a {@link PrinterManager#connect(ConnectCallback)} request: onStart when the attempt
 * begins, onComplete with its outcome on the handler's thread.
 */
public interface ConnectCallback {

    /**
     * A port that is in use counts as Failure. AlreadyConnected answers a request made while an
     * attempt is running or a connection is open.
     */
    enum ConnectStatus {
        Success, Failure, AlreadyConnected
    }

    void onStart();

    void onComplete(ConnectStatus status);
}
