/*
 * Turns a port's bytes into decoded status replies by polling a PortChannel: read drains stale
 * bytes and sends the status request before waiting, while readAvailable only waits. Single bytes
 * are taken until one announces a length of at least MIN_REPLY_LENGTH. The rest of that length is
 * then read, decoded and stored as the channel's last status. A failure or timeout gives a fresh
 * empty status, never an exception.
 */
package printer.status;

/**
 * Reads status replies from a {@link PortChannel}. A reply starts with a header byte whose
 * StatusParser.decodeNibble value is the reply's whole length. A reply that does not arrive in
 * time, or a port error, gives a status of rawLength 0.
 */
class StreamReader {

    /** The shortest reply that StatusParser.parseStatusBytes can decode. */
    private static final int MIN_REPLY_LENGTH = 9;

    private final PortChannel channel;
    private int pollDelay = 10;

    StreamReader(PortChannel channel) {
        this.channel = channel;
    }

    /**
     * Sets the wait between two looks at the port while a reply is awaited, at most 10 ms, so that
     * a reply is read as soon as it arrives; the read's timeout still bounds the whole wait.
     */
    void setPollDelay(int ms) {
        // Clamps to 1 to 10 ms, so 0 becomes 1 and 50 becomes 10.
        pollDelay = Math.min(Math.max(ms, 1), 10);
    }

    /**
     * Discards what is pending, so that only the reply is decoded, sends the status request and
     * reads the reply.
     */
    PrinterStatus read(int timeoutMs) {
        try {
            byte[] pending = new byte[1024];
            // Reads until the port gives 0, so a leftover reply is not taken as this request's
            // reply.
            while (channel.receive(pending, 0, pending.length) != 0) {
                // Discarded.
            }
            channel.send(StatusParser.getStatusRequest());
        } catch (ConnectionException e) {
            return new PrinterStatus();
        }
        return readAvailable(timeoutMs);
    }

    /**
     * Reads the next reply that arrives within timeoutMs, skipping bytes before its header, and
     * decodes it.
     */
    PrinterStatus readAvailable(int timeoutMs) {
        PrinterStatus status = new PrinterStatus();
        int length = 0;
        long start = System.currentTimeMillis();

        try {
            while (System.currentTimeMillis() - start <= timeoutMs) {
                int count;
                if (length == 0) {
                    count = channel.receive(status.rawStatus, 0, 1);
                    // A byte that decodes below 9 is not a header; the next byte overwrites it in
                    // slot 0.
                    if (count != 0 && StatusParser.decodeNibble(status.rawStatus[0]) >= MIN_REPLY_LENGTH) {
                        length = StatusParser.decodeNibble(status.rawStatus[0]);
                        status.rawLength = 1;
                    }
                } else {
                    // Asks only for the missing bytes, so the bytes of a following reply stay in
                    // the port.
                    count = channel.receive(status.rawStatus, status.rawLength, length - status.rawLength);
                    status.rawLength += count;
                }

                if (length != 0 && status.rawLength == length) {
                    StatusParser.parseStatusBytes(status);
                    channel.setStatus(status);
                    return status;
                }

                // Sleeps only when nothing came, so a reply arriving in pieces is read without
                // pause.
                if (count == 0) {
                    Thread.sleep(pollDelay);
                }
            }
        } catch (ConnectionException | InterruptedException e) {
            // Reported as no reply.
        }

        return new PrinterStatus();
    }
}
