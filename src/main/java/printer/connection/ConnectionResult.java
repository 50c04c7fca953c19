/*
 * Wraps one ResultCode. PrinterConnection builds it through the package-private constructor, so
 * code outside the package can only read it.
 */
package printer.connection;

/**
 * Outcome of one PrinterConnection call.
 */
public class ConnectionResult {

    /** ErrorOpenPort: the printer's port is missing or failed. */
    public enum ResultCode {
        Success, ErrorOpenPort
    }

    private final ResultCode code;

    ConnectionResult(ResultCode code) {
        this.code = code;
    }

    public ResultCode getCode() {
        return code;
    }
}
