/*
 * Single-method sink through which ConnectResult hands raw result types to ConnectRequest.
 */
package app.printer;

/**
 * Receives every result of a connect or disconnect request as it is, on the handler's thread.
 */
public interface ConnectHook {

    void onResult(ConnectResult.ResultType type);
}
