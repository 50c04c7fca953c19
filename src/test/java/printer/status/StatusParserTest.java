/*
 * Tests how a status reply is decoded. decodeNibble turns the first byte into the reply length,
 * and parseStatusBytes sets PrinterStatus flags from rawStatus up to rawLength. A StreamPort over
 * fake streams then checks retrieveStatus end to end. It drops stale input, sends 10 04 04, skips
 * bytes until a valid header, and reads the length that header gives.
 */
package printer.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

import org.junit.Test;

public class StatusParserTest {

    /**
     * Writes straight into rawStatus, so that buffer must hold as many bytes as given (12 in the
     * longest case). rawLength is set to the count before parsing.
     */
    private static PrinterStatus parse(int... bytes) {
        PrinterStatus status = new PrinterStatus();
        for (int i = 0; i < bytes.length; i++) {
            status.rawStatus[i] = (byte) bytes[i];
        }
        status.rawLength = bytes.length;
        StatusParser.parseStatusBytes(status);
        return status;
    }

    @Test
    public void headerByteGivesTheReplyLengthOnlyWhenValid() {
        assertEquals(9, StatusParser.decodeNibble((byte) 0x23));
        // 0x6F sets every bit other than 0, 4 and 7, and gives 31, the largest length.
        assertEquals(31, StatusParser.decodeNibble((byte) 0x6F));
        // Bit 0 clear, bit 4 set or bit 7 set: not a header.
        assertEquals(0, StatusParser.decodeNibble((byte) 0x22));
        assertEquals(0, StatusParser.decodeNibble((byte) 0x33));
        assertEquals(0, StatusParser.decodeNibble((byte) 0xA3));
    }

    @Test
    public void statusBytesSetThePrinterFlags() {
        // Byte 2 carries cover open (0x20), offline (0x08) and drawer (0x04) at once; byte 5's
        // 0x04 sets byte5Bit2.
        PrinterStatus status = parse(0x23, 0, 0x20 | 0x08 | 0x04, 0, 0, 0x04, 0, 0, 0);
        assertTrue(status.coverOpen);
        assertTrue(status.offline);
        assertTrue(status.drawerSwitch);
        assertFalse(status.paperEmpty);
        assertTrue(status.byte5Bit2);
        assertFalse(status.byte5Bit1);
        assertTrue(status.hasExtendedStatus);

        // Byte 5's 0x08 reads as paper empty and its 0x02 as byte5Bit1. Byte 6 equal to 0x40 sets
        // byte6Bit6OnlySet and clears byte6Bit6Clear.
        status = parse(0x23, 0, 0, 0, 0, 0x08 | 0x02, 0x40, 0, 0);
        assertFalse(status.coverOpen || status.offline || status.drawerSwitch);
        assertTrue(status.paperEmpty);
        assertTrue(status.byte5Bit1);
        assertTrue(status.byte6Bit6OnlySet);
        assertFalse(status.byte6Bit6Clear);

        // Bytes past rawLength are not decoded.
        status = parse(0x23, 0, 0, 0, 0, 0, 0x60, 0, 0, 0, 0, 0x2E);
        assertFalse(status.byte6Bit6OnlySet || status.byte6Bit6Clear);
        assertEquals(15, status.byte11Value);
        // Parsing again after shrinking rawLength resets byte11Value to 0 rather than keeping the
        // earlier value.
        status.rawLength = 9;
        StatusParser.parseStatusBytes(status);
        assertEquals(0, status.byte11Value);
    }

    @Test
    public void retrieveStatusSendsTheRequestAndSkipsBytesBeforeTheReply() throws Exception {
        final ArrayDeque<Byte> arriving = new ArrayDeque<>();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // read returns -1 once the queue is empty, and available reports what is queued, so the
        // port can tell that nothing is waiting.
        InputStream in = new InputStream() {
            @Override
            public int read() {
                return arriving.isEmpty() ? -1 : arriving.poll() & 0xFF;
            }

            @Override
            public int available() {
                return arriving.size();
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
            }

            // Each bulk write queues the reply at once, as a printer answering the request would.
            @Override
            public void write(byte[] b, int off, int len) {
                sent.write(b, off, len);
                // Two bytes that are no header, then the reply.
                for (int r : new int[]{0x22, 0x31, 0x23, 0, 0x20, 0, 0, 0x08, 0, 0, 0}) {
                    arriving.add((byte) r);
                }
            }
        };
        Connection port = new StreamPort(in, in, out, false, 200);
        // Queued before the request, this header byte must be drained, or it would be taken as the
        // start of the reply.
        arriving.add((byte) 0x23); // stale, discarded before the request

        PrinterStatus status = port.retrieveStatus();
        // Only the request reaches the output.
        assertArrayEquals(new byte[]{0x10, 0x04, 0x04}, sent.toByteArray());
        // 0x22 (bit 0 clear) and 0x31 (bit 4 set) are skipped. 0x23 starts the reply, and its nine
        // bytes give cover open in byte 2 and paper empty in byte 5.
        assertEquals(9, status.rawLength);
        assertTrue(status.coverOpen);
        assertTrue(status.paperEmpty);

        // No reply: rawLength 0, which the manager takes for a failed port.
        Connection silent = new StreamPort(in, in, new ByteArrayOutputStream(), false, 100);
        assertEquals(0, silent.retrieveStatus().rawLength);
    }
}
