/*
 * Runnable carrier of one result for one request; posting it to a handler moves the callback onto
 * that handler's thread.
 */
package app.printer;

/**
 * Posted to the handler to report one result to a request's callback. The report holds the given
 * lock, the one that also guards the delivery of printer events.
 */
public class ConnectResult implements Runnable {

    public enum ResultType {
        ConnectSuccess, ConnectFailure, ConnectFailureInUse, ConnectFailureInProcess, Disconnect
    }

    private final ResultType type;
    private final ConnectRequest request;
    private final Object lock;

    ConnectResult(ResultType type, ConnectRequest request, Object lock) {
        this.type = type;
        this.request = request;
        this.lock = lock;
    }

    @Override
    public void run() {
        // The callback runs with the lock held, so it cannot interleave with other code
        // synchronized on the same object.
        synchronized (lock) {
            request.report(type);
        }
    }
}
