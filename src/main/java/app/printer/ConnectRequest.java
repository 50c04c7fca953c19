/*
 * Adapter from raw ConnectResult types to one of three caller forms: a bare hook, a connect
 * callback or a disconnect callback. Each constructor builds a hook, and report forwards every
 * type to it. The filtering and mapping therefore live in the hook chosen at construction.
 */
package app.printer;

/**
 * One connect or disconnect request of a {@link PrinterManager}. Whatever callback it was made
 * with, its results reach it through one {@link ConnectHook}.
 */
class ConnectRequest {

    private final ConnectHook hook;
    private final ConnectCallback connectCallback;

    /**
     * Raw-hook form: types pass through unchanged, and start() does nothing because no connect
     * callback is kept.
     */
    ConnectRequest(ConnectHook hook) {
        this.hook = hook;
        this.connectCallback = null;
    }

    /** A port in use is reported as Failure, a request while connecting as AlreadyConnected. */
    ConnectRequest(final ConnectCallback callback) {
        this.connectCallback = callback;
        this.hook = new ConnectHook() {
            @Override
            public void onResult(ConnectResult.ResultType type) {
                switch (type) {
                    case ConnectSuccess:
                        callback.onComplete(ConnectCallback.ConnectStatus.Success);
                        break;
                    case ConnectFailureInProcess:
                        callback.onComplete(ConnectCallback.ConnectStatus.AlreadyConnected);
                        break;
                    case ConnectFailure:
                    case ConnectFailureInUse:
                        callback.onComplete(ConnectCallback.ConnectStatus.Failure);
                        break;
                    // Disconnect lands here, so a connect callback never hears of a later
                    // disconnect.
                    default:
                        break;
                }
            }
        };
    }

    /** Only the Disconnect result reaches a disconnect callback. */
    ConnectRequest(final DisconnectCallback callback) {
        this.connectCallback = null;
        this.hook = new ConnectHook() {
            @Override
            public void onResult(ConnectResult.ResultType type) {
                if (type == ConnectResult.ResultType.Disconnect) {
                    callback.onDisconnected();
                }
            }
        };
    }

    /** Tells a connect callback that the attempt begins. */
    void start() {
        // Null for the hook and disconnect forms.
        if (connectCallback != null) {
            connectCallback.onStart();
        }
    }

    /**
     * Runs on the caller's thread; ConnectResult calls it while holding its lock.
     */
    void report(ConnectResult.ResultType type) {
        hook.onResult(type);
    }
}
