/*
 * Adapts a socket's streams to the Connection calls: each write is flushed at once, and status
 * reads go through a StreamReader over a PortChannel built on this same object. That channel keeps
 * the last decoded status. A failed write or read, or an ended stream, becomes a
 * ConnectionException, while a read that times out or finds nothing ready returns 0 bytes.
 */
package printer.status;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * A port over a socket's streams (TCP or Bluetooth). With timedReads the stream's reads time out
 * at once when nothing has arrived, so a closed connection is seen; otherwise only the bytes that
 * are available are read.
 */
class StreamPort extends Connection {
    private final Closeable socket;
    private final InputStream input;
    private final OutputStream output;
    private final boolean timedReads;
    private final PortChannel channel;
    private final StreamReader reader;
    private int readTimeout;
    private int writeTimeout;

    StreamPort(Closeable socket, InputStream input, OutputStream output, boolean timedReads, int timeout) {
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.timedReads = timedReads;
        this.readTimeout = timeout;
        this.writeTimeout = timeout;
        this.channel = new PortChannel(this);
        this.reader = new StreamReader(channel);
    }

    @Override
    protected void write(byte[] buffer, int offset, int size) throws ConnectionException {
        try {
            output.write(buffer, offset, size);
            // Flushed so that a status request reaches the printer before the reader starts
            // waiting for the reply.
            output.flush();
        } catch (IOException e) {
            throw new ConnectionException("Write failed: " + e.getMessage());
        }
    }

    @Override
    protected void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected PrinterStatus read() {
        return reader.read(readTimeout);
    }

    @Override
    protected PrinterStatus readAvailable() {
        // Waits for the write timeout, so setWriteTimeout bounds readAvailable, while read keeps
        // the timeout given at construction.
        return reader.readAvailable(writeTimeout);
    }

    @Override
    protected int readBuffered(byte[] buffer, int offset, int size) throws ConnectionException {
        try {
            // Without timed reads, checking available first keeps read from blocking when nothing
            // has arrived; with them, read is tried and its timeout gives 0.
            if (size == 0 || (!timedReads && input.available() == 0)) {
                return 0;
            }
            int count = input.read(buffer, offset, size);
            // A negative count means the stream has ended, which is raised as an error so the
            // reader stops waiting on a dead connection.
            if (count < 0) {
                throw new ConnectionException("Connection closed.");
            }
            return count;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            throw new ConnectionException("Read failed: " + e.getMessage());
        }
    }

    @Override
    protected PrinterStatus getStatus() {
        return channel.getStatus();
    }

    @Override
    protected void setWriteTimeout(int timeoutMilliseconds) {
        writeTimeout = timeoutMilliseconds;
    }

    @Override
    protected void setPollDelay(int ms) {
        reader.setPollDelay(ms);
    }
}
