/*
 * Carries a port failure as a checked exception with an integer code beside the message. The
 * one-argument constructor gives -1, so only callers that pass a code set any other value.
 */
package printer.status;

/**
 * A port that cannot be opened, written, read or released. The error code tells why; -100 means
 * the port is in use.
 */
public class ConnectionException extends Exception {

    /** The code of a port that another user holds. */
    public static final int PORT_IN_USE = -100;

    private final int errorCode;

    public ConnectionException(String message) {
        this(message, -1);
    }

    public ConnectionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
