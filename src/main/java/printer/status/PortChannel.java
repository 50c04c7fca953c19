/*
 * Wraps a Connection so that a status reader writes whole arrays and reads through its buffered
 * read. It also holds the last decoded status under the object's lock, so one thread can store a
 * reply while another reads it.
 */
package printer.status;

/**
 * The byte path of a port as its status reader sees it, and the last status read through it.
 */
class PortChannel {

    private final Connection port;
    private PrinterStatus status = new PrinterStatus();

    PortChannel(Connection port) {
        this.port = port;
    }

    void send(byte[] data) throws ConnectionException {
        port.write(data, 0, data.length);
    }

    /** Returns the count of bytes moved, 0 when nothing has arrived. */
    int receive(byte[] buffer, int offset, int size) throws ConnectionException {
        return port.readBuffered(buffer, offset, size);
    }

    synchronized PrinterStatus getStatus() {
        return status;
    }

    synchronized void setStatus(PrinterStatus status) {
        this.status = status;
    }
}
